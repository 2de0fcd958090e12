/*
 * A full email with sender, recipient, subject, text and HTML bodies, read flag, receive time and
 * attachment list.
 */
package com.jalvodex.app.data

data class EmailDetail(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val text: String,
    val html: String,
    val read: Boolean,
    val receivedAt: String,
    val attachments: List<AttachmentInfo>
)
