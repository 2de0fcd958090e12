/*
 * Builds the mailbox management screen entirely from MainViewModel state: the current address, the
 * inbox list, its loading flag and a pending message. User actions go back to the
 * view model through refreshEmails, consumeMessage and clearMailbox, while navigation is left to
 * the caller's callbacks. Two LaunchedEffect coroutines run alongside the UI, one showing view
 * model messages as snackbars and one polling for new mail. StatBox, EmptyEmails and EmailRow draw
 * the stat tiles, the empty state and each inbox row.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodex.app.data.EmailSummary
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.components.YMTopBar
import com.jalvodex.app.ui.theme.borderColor
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.primary
import com.jalvodex.app.ui.theme.softBackground
import com.jalvodex.app.ui.theme.textGray
import com.jalvodex.app.ui.theme.unreadBackground
import com.jalvodex.app.util.formatDateTime
import kotlinx.coroutines.delay

/** 收件箱：标题 + [新邮箱]；邮箱信息卡片；可自动刷新的邮件列表 + 空态；清空确认对话框。 */
@Composable
fun MailboxScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onNewMailbox: () -> Unit,
    onOpenEmail: (messageId: String) -> Unit,
) {
    // Remembered so the same host persists across recompositions and the snackbar currently
    // showing is not lost.
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the auto-refresh toggle across configuration changes, while the plain
    // remember below lets the confirm dialog close when the screen is recreated.
    var autoRefresh by rememberSaveable { mutableStateOf(true) }
    val clearConfirmState = remember { mutableStateOf(false) }
    var showClearConfirm by clearConfirmState

    // Restarts whenever vm.message changes; showSnackbar suspends until the snackbar is dismissed
    // or times out, so consumeMessage runs only afterwards, and a newer message cancels this run
    // before it reaches consumeMessage.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    // 每 5 秒刷新一次（仅当开关打开且有邮箱时）。
    LaunchedEffect(vm.mailbox, autoRefresh) {
        // Both keys restart the effect, so switching mailbox or flipping the switch cancels the
        // running loop; with the switch off or no address, nothing polls.
        if (!autoRefresh || vm.mailbox.isBlank()) return@LaunchedEffect
        // The first refresh comes 5000 ms after the effect starts, not at once; the loop ends only
        // when the effect is cancelled by a key change or by leaving composition.
        while (true) {
            delay(5000)
            vm.refreshEmails(false)
        }
    }

    // The top bar carries the back action and the new mailbox button, and the content column is
    // inset by the Scaffold padding so it sits below the bar.
    Scaffold(
        topBar = { YMTopBar(title = "管理邮箱", onBack = onBack, actions = { TextButton(onClick = onNewMailbox) { Text("新邮箱") } }) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)) {

            // ── 邮箱信息卡片 ──
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                border = BorderStroke(1.dp, borderColor),
            ) {
                // The summary body: address, total and unread counts, copy and clear; clearing
                // only raises showClearConfirm, whose dialog is below.
                MailboxSummaryContent(vm, clipboard, clearConfirmState)
            }

            // ── 收件箱小标题 + 自动刷新 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("收件箱", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text("5秒自动刷新", fontSize = 11.sp, color = textGray)
                Spacer(Modifier.width(6.dp))
                // autoRefresh is a key of the polling effect, so toggling here starts or stops
                // polling on the next composition.
                Switch(checked = autoRefresh, onCheckedChange = { autoRefresh = it })
            }

            // ── 邮件列表 / 加载 / 空态 ──
            when {
                // Branch order matters: the spinner appears only while loading with nothing to
                // show, so a background refresh over an existing list keeps the list visible
                // instead of flashing a spinner; an empty list that is not loading gets the empty
                // state. Every branch uses weight(1f) to fill the height left under the headers.
                vm.emailsLoading && vm.emails.isEmpty() -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                }
                vm.emails.isEmpty() -> EmptyEmails(Modifier
                    .fillMaxWidth()
                    .weight(1f))
                else -> LazyColumn(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    val emails = vm.emails
                    // Keying by id keeps each row's identity across refreshes, so scroll position
                    // follows the same emails when the list changes; LazyColumn rejects duplicate
                    // keys, so ids must be unique in the list.
                    items(emails, key = { it.id }) { email ->
                        EmailRow(email) { onOpenEmail(email.id) }
                    }
                }
            }
        }
    }

    // ── 清空邮箱确认 ──
    if (showClearConfirm) {
        // Dismissing by tapping outside or pressing cancel only clears the flag; confirm clears it
        // first, so the dialog closes, and then asks the view model to clear the mailbox with an
        // empty completion callback.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("清空邮箱") },
            text = { Text("确定要清空 ${vm.mailbox} 的所有邮件吗？此操作不可恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    vm.clearMailbox { }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm = false }) { Text("取消") } },
        )
    }
}

/**
 * Draws a value above its label; the caller's modifier goes first, so the weight from the parent
 * row sizes the tile before the background and padding are applied inside it.
 */
@Composable
internal fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(softBackground, RoundedCornerShape(8.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = primary)
        Text(label, fontSize = 12.sp, color = textGray)
    }
}

/**
 * Centered placeholder for an empty inbox; the icon is decorative, so it has no content
 * description.
 */
@Composable
private fun EmptyEmails(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Filled.Email,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = textGray.copy(alpha = 0.4f),
            )
            Spacer(Modifier.height(10.dp))
            Text("暂无邮件", fontSize = 14.sp, color = textGray)
            Spacer(Modifier.height(4.dp))
            Text("使用上方邮箱地址接收邮件", fontSize = 12.sp, color = textGray)
        }
    }
}

/**
 * Marks unread mail in three ways: a tinted background, a semibold subject and a narrow
 * primary-colored bar on the left. height(IntrinsicSize.Min) gives the row a definite height, so
 * the bar's fillMaxHeight matches the text column.
 */
@Composable
private fun EmailRow(email: EmailSummary, onClick: () -> Unit) {
    val bg = if (email.read) cardBackground else unreadBackground
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(onClick = onClick)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        // 未读竖线
        if (!email.read) Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(primary)
        )
        // The weight makes the text column take all the width beside the optional bar, so read and
        // unread rows line up on the right.
        Column(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The subject is cut to one line with an ellipsis, and its weight leaves room for
                // the attachment label after it.
                Text(
                    text = email.subject, modifier = Modifier.weight(1f), fontSize = 14.sp,
                    fontWeight = if (email.read) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The attachment label, with its count, appears only when hasAttachments is true.
                if (email.hasAttachments) {
                    Text(
                        "附件${email.attachmentCount}", modifier = Modifier.padding(start = 6.dp),
                        fontSize = 11.sp, color = primary,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Row {
                // The sender takes the leftover width and is ellipsized, so the received time on
                // the right is never pushed out.
                Text(
                    text = email.from, modifier = Modifier.weight(1f), fontSize = 12.sp,
                    color = textGray, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(formatDateTime(email.receivedAt), fontSize = 12.sp, color = textGray)
            }
            // The preview is shown only for a non-blank body; newlines become spaces and the ends
            // are trimmed, so "Hi\nthere\n" shows as "Hi there" in at most two lines.
            if (email.text.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    email.text.replace('\n', ' ').trim(), fontSize = 13.sp, color = textGray,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
