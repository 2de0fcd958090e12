/*
 * An email without an HTML body, giving an attachment flag and count in place of the attachment
 * list.
 */
package com.jalvodex.app.data

data class EmailSummary(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val text: String,
    val read: Boolean,
    val receivedAt: String,
    val hasAttachments: Boolean,
    val attachmentCount: Int
)
