/*
 * Wraps an email as a no-argument click handler that opens it by its id.
 */
package com.jalvodex.app.ui.screens

import com.jalvodex.app.data.EmailSummary

/** 点击邮件项时以其 id 打开邮件。 */
internal class MailboxEmailClick(
    private val onOpenEmail: (String) -> Unit,
    private val email: EmailSummary,
) : () -> Unit {
    override fun invoke() = onOpenEmail(email.id)
}
