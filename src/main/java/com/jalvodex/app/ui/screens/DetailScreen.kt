/*
 * Shows one mail in full: it asks the view model to open the requested id unless that mail is
 * already loaded, then renders a header card, an attachment list and either an HTML body in a
 * WebView or plain selectable text. View-model messages are shown in a snackbar and cleared once
 * it is dismissed. Deleting goes through a confirm dialog, and the screen navigates back from the
 * callback it hands to deleteEmail. The view model's baseUrl is shared by attachment downloads,
 * which resolve relative paths against it, and by the WebView, which uses it as the page base.
 */
package com.jalvodex.app.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvodex.app.data.AttachmentInfo
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.components.YMTopBar
import com.jalvodex.app.ui.theme.borderColor
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.danger
import com.jalvodex.app.ui.theme.softBackground
import com.jalvodex.app.ui.theme.textGray
import com.jalvodex.app.util.formatFileSize
import com.jalvodex.app.util.formatFullTime
import com.jalvodex.app.util.prepareEmailHtml

/**
 * The screen has three states. A spinner shows only while loading with no detail at all, and an
 * error with a back button shows when there is no detail and nothing is loading. Otherwise the
 * content is shown. Only null is checked, not the id, so a detail held for another id is rendered
 * as it is until vm.detail changes.
 */
@Composable
fun DetailScreen(vm: MainViewModel, emailId: String, onBack: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Keyed on emailId, so this reruns when the id changes and skips the fetch when the view model
    // already holds that mail.
    LaunchedEffect(emailId) {
        if (vm.detail?.id != emailId) vm.openEmail(emailId)
    }
    // showSnackbar suspends until dismissal, so the message is consumed only afterwards. A new
    // message restarts this effect, cancelling the current snackbar, and the new one is then shown
    // and consumed.
    LaunchedEffect(vm.message) {
        vm.message?.let { snackbar.showSnackbar(it); vm.consumeMessage() }
    }
    val detail = vm.detail
    Scaffold(
        topBar = {
            YMTopBar(
                title = "",
                onBack = onBack,
                actions = {
                    detail?.let {
                        // This only raises the flag. The dialog itself is composed after the
                        // Scaffold.
                        IconButton(onClick = { showDeleteConfirm = true }) {
                            Icon(Icons.Default.Delete, "删除", tint = danger, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (vm.detailLoading && detail == null) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
            }
        } else if (detail == null) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("邮件不存在或加载失败", color = textGray)
                    TextButton(onClick = onBack) { Text("返回") }
                }
            }
        } else {
            // Header and attachments take their natural height, and the HTML body below gets
            // weight(1f) for the rest.
            Column(
                Modifier.fillMaxSize().padding(padding),
            ) {
                // Header card
                Card(Modifier.fillMaxWidth().padding(12.dp), colors = CardDefaults.cardColors(containerColor = cardBackground), border = BorderStroke(1.dp, borderColor), shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(14.dp)) {
                        // A blank subject gets a placeholder, and long subjects are cut at three
                        // lines.
                        Text(detail.subject.ifBlank { "(无主题)" }, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(6.dp))
                        Text(detail.from, fontSize = 13.sp)
                        // The address line appears only when fromEmail has text.
                        detail.fromEmail.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = textGray, fontSize = 12.sp)
                        }
                        // To and cc rows appear only when non-blank, while the time row is always
                        // present.
                        if (detail.to.isNotBlank()) MetaRow("收件人", detail.to)
                        if (detail.cc.isNotBlank()) MetaRow("抄送", detail.cc)
                        MetaRow("时间", formatFullTime(detail.receivedAt))
                    }
                }
                // Attachments
                if (detail.attachments.isNotEmpty()) {
                    // After enqueuing the download, showMessage feeds the snackbar effect above.
                    AttachmentSection(
                        attachments = detail.attachments,
                        onDownload = { att ->
                            downloadAttachment(context, vm.baseUrl, att)
                            vm.showMessage("开始下载附件")
                        },
                    )
                }
                // Body
                if (detail.html.isNotBlank()) {
                    // The WebView scrolls on its own and fills the leftover height.
                    HtmlEmail(
                        html = detail.html,
                        baseUrl = vm.baseUrl,
                        modifier = Modifier.fillMaxWidth().weight(1f).background(Color.White)
                    )
                } else {
                    // The plain-text fallback needs its own scroll state. SelectionContainer lets
                    // the reader copy text.
                    SelectionContainer(Modifier.verticalScroll(rememberScrollState())) {
                        Text(
                            detail.text.ifBlank { "(无内容)" },
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            lineHeight = 22.sp,
                        )
                    }
                }
            }
        }
    }
    // Checking detail != null lets detail.id be used in the confirm lambda. Confirm closes the
    // dialog first and passes onBack as deleteEmail's completion callback, so navigation waits for
    // the view model to call it.
    if (showDeleteConfirm && detail != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("删除邮件") },
            text = { Text("确定要永久删除这封邮件吗？") },
            confirmButton = { TextButton(onClick = { showDeleteConfirm = false; vm.deleteEmail(detail.id) { onBack() } }) { Text("删除", color = danger) } },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") } },
        )
    }
}

/**
 * There is one row per attachment, showing the name, the size formatted by formatFileSize and a
 * download button. The button is disabled when url is blank, so downloadAttachment is never
 * reached from here with an empty url.
 */
@Composable
private fun AttachmentSection(
    attachments: List<AttachmentInfo>,
    onDownload: (AttachmentInfo) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text("${attachments.size})", color = textGray, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Padding before background spaces the rows apart outside the rounded fill. Padding after
        // it insets the content inside the fill.
        attachments.forEach { att ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .background(softBackground, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) pins the button to the right and lets long filenames ellipsize
                // instead of squeezing the button.
                Column(Modifier.weight(1f)) {
                    Text(att.filename, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formatFileSize(att.size), color = textGray, fontSize = 11.sp)
                }
                TextButton(
                    onClick = { onDownload(att) },
                    enabled = att.url.isNotBlank(),
                ) { Text("下载", fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = borderColor)
    }
}

/**
 * The label column has a fixed 52dp width so values line up across rows, and each value is capped
 * at two lines.
 */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = textGray, fontSize = 12.sp, modifier = Modifier.width(52.dp))
        Text(value, fontSize = 12.sp, color = textGray, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The WebView is built and loaded only in the factory, and there is no update block. Later changes
 * to html or baseUrl therefore do not reload the page.
 */
@Composable
private fun HtmlEmail(html: String, baseUrl: String, modifier: Modifier = Modifier) {
    // This holds the created WebView so onDispose can tear it down.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                // Scripts, DOM storage, and file and content access are off. Images load
                // automatically, and mixed content is never allowed.
                settings.javaScriptEnabled = false
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.loadsImagesAutomatically = true
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Links in the mail are handed to an outside app instead of navigating in place
                webViewClient = object : WebViewClient() {
                    // With no request URL, false lets the WebView handle the load itself.
                    // Otherwise the link goes to openExternal, whose true result stops the WebView
                    // from navigating.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val uri = request?.url ?: return false
                        return openExternal(ctx, uri)
                    }
                }
                loadDataWithBaseURL(
                    baseUrl.trimEnd('/') + "/",
                    prepareEmailHtml(html, baseUrl),
                    "text/html; charset=utf-8",
                    "UTF-8",
                    null,
                )
                webViewRef.value = this
            }
        },
        modifier = modifier,
    )
    // Keyed on Unit, this is set up once and disposes when the view leaves composition. Loading is
    // stopped and the page blanked before destroy, because the WebView cannot be used after
    // destroy.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.let { wv ->
                wv.stopLoading()
                wv.loadUrl("about:blank")
                wv.removeAllViews()
                wv.destroy()
            }
        }
    }
}

/**
 * This fires an ACTION_VIEW intent and returns true whether startActivity succeeds or throws.
 */
private fun openExternal(context: Context, uri: Uri): Boolean {
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri)); true
    } catch (_: Exception) { true }
}

private fun downloadAttachment(context: Context, baseUrl: String, att: AttachmentInfo) {
    val url = if (att.url.startsWith("http")) att.url
    else "${baseUrl.trimEnd('/')}/${att.url.trimStart('/')}"
    // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
    // characters 0x00–0x1f become underscores, so "a/b:c.txt" becomes "a_b_c.txt". Only a blank
    // name falls back to "attachment".
    val filename = att.filename.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
        .ifBlank { "attachment" }
    // The sanitized name is both the notification title and the file name in the public Downloads
    // directory, and the notification stays after completion.
    val request = DownloadManager.Request(Uri.parse(url)).apply {
        setTitle(filename)
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
    }
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}
