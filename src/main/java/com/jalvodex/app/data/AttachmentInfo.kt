/*
 * One attachment's filename, size, URL and content type.
 */
package com.jalvodex.app.data

data class AttachmentInfo(
    val filename: String,
    val size: Long,
    val url: String,
    val contentType: String
)
