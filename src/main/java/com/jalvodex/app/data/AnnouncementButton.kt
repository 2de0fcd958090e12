/*
 * One announcement button, given as text, type and value strings.
 */
package com.jalvodex.app.data

data class AnnouncementButton(
    val text: String,
    val type: String,
    val value: String
)
