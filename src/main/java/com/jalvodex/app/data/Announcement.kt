/*
 * Holds an announcement's enabled flag, title, content and its list of buttons.
 */
package com.jalvodex.app.data

data class Announcement(
    val enabled: Boolean,
    val title: String,
    val content: String,
    val buttons: List<AnnouncementButton>
)
