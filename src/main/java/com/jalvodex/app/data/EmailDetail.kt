/*
 * A full email with sender name and address, recipient, cc, subject, text and HTML bodies, read
 * flag, receive time and attachment list.
 */
package com.jalvodex.app.data

data class EmailDetail(
    val id: String,
    val from: String,
    val fromEmail: String,
    val to: String,
    val cc: String,
    val subject: String,
    val text: String,
    val html: String,
    val read: Boolean,
    val receivedAt: String,
    val attachments: List<AttachmentInfo>
)
