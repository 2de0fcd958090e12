/*
 * Supplies the mailbox screen's top-bar actions: a white text button that hands new-mailbox
 * creation to the caller's callback, and a refresh icon that asks the view model to reload emails.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jalvodex.app.ui.MainViewModel

/** 邮箱屏顶栏操作：新建邮箱与强制刷新邮件列表。 */
@Composable
internal fun RowScope.MailboxTopBarActions(
    onNewMailbox: () -> Unit,
    vm: MainViewModel,
) {
    TextButton(
        onClick = onNewMailbox,
        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
        content = { Text("新邮箱") }
    )
    // Refresh always shows the loading state and reports a failure as a message.
    IconButton(
        onClick = { vm.refreshEmails(showLoading = true) },
        content = { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
    )
}
