/*
 * Renders the body of the mailbox summary card inside the caller's column: the current address in
 * a monospace box, two equal-width counters for total and unread emails read from the view model,
 * and two action buttons. Copying writes the address to the clipboard and reports it through the
 * view model's message. Clearing only sets the caller-owned confirmation flag, so the actual clear
 * and its dialog belong to whoever holds showClearConfirm.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.theme.danger
import com.jalvodex.app.ui.theme.softBackground

/**
 * 邮箱总览卡片内容：当前邮箱地址、邮件统计，以及复制地址与清空邮箱按钮。
 */
@Composable
internal fun ColumnScope.MailboxSummaryContent(
    vm: MainViewModel,
    clipboard: ClipboardManager,
    showClearConfirm: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp)) {
        val mailbox = vm.mailbox
        // A blank address, including one of only spaces, shows a placeholder instead of an empty
        // box.
        Text(
            text = if (mailbox.isBlank()) "未选择邮箱" else mailbox,
            modifier = Modifier
                .fillMaxWidth()
                .background(softBackground, RoundedCornerShape(8.dp))
                .padding(12.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both counters take weight 1f, so they split the row's width evenly after the 10dp
            // gap.
            StatBox(
                label = "总邮件",
                value = vm.emails.size.toString(),
                modifier = Modifier.weight(1f)
            )
            // Unread counts emails whose read flag is false; with three emails and one read, this
            // shows 2.
            StatBox(
                label = "未读",
                value = vm.emails.count { !it.read }.toString(),
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Reads vm.mailbox again at click time and copies it even when it is blank, since
            // there is no guard here.
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(vm.mailbox))
                    vm.showMessage("邮箱地址已复制")
                },
                modifier = Modifier.weight(1f),
                content = { Text("复制地址") }
            )
            // Clears nothing itself; it only sets the shared flag to true so the caller can ask
            // for confirmation.
            OutlinedButton(
                onClick = { showClearConfirm.value = true },
                modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, danger),
                content = { Text("清空邮箱", color = danger) }
            )
        }
    }
}
