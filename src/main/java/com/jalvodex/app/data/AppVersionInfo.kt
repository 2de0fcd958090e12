/*
 * Version record with code, name, update log, force-update flag, download URL and file size.
 */
package com.jalvodex.app.data

data class AppVersionInfo(
    val enabled: Boolean,
    val versionCode: Int,
    val versionName: String,
    val updateLog: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val fileSize: Long
)
