/*
 * Shows a dialog offering an app update, downloads the new APK with live progress and hands it to
 * the system package installer. UpdateDialog keeps all UI state in remembered Compose state
 * holders and passes them to startDownload. startDownload launches a coroutine that runs
 * downloadApk on the IO dispatcher, which reports each chunk back on the main thread, and then
 * calls installApk. installApk either opens the unknown-sources settings page and returns false,
 * or starts an ACTION_VIEW intent through a FileProvider URI. A finished download stays in
 * pendingFile, so later button taps retry installation instead of downloading again.
 */
package com.jalvodex.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.jalvodex.app.data.AppVersionInfo
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.danger
import com.jalvodex.app.ui.theme.textGray
import com.jalvodex.app.util.formatFileSize
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client serves every update download. OkHttp's read timeout limits the wait between reads,
 * not the whole transfer, so a large APK can take longer than 120 seconds overall.
 */
private val updateHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .build()

@Composable
fun UpdateDialog(info: AppVersionInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val downloading = remember { mutableStateOf(false) }
    // Set only after a complete download. While non-null, the main button installs instead of
    // downloading and the dialog cannot be dismissed.
    val pendingFile = remember { mutableStateOf<File?>(null) }
    // Fraction from 0 to 1; it stays at 0 when the server sends no content length.
    val progress = remember { mutableFloatStateOf(0f) }
    val downloadedBytes = remember { mutableStateOf(0L) }
    // Zero before the first chunk arrives; it becomes -1 when the response has no length, because
    // downloadApk passes contentLength through unchanged.
    val totalBytes = remember { mutableStateOf(0L) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // True when installation could not be started. It shows the permission hint and changes the
    // button label to the continue-install text.
    val needPermission = remember { mutableStateOf(false) }

    // Recomputed on every recomposition. A forced update can never be dismissed, and any update is
    // locked while downloading or once a file is pending.
    val canDismiss = !info.forceUpdate && !downloading.value && pendingFile.value == null

    // Back presses and outside taps go through canDismiss, matching the visibility of the close
    // icon.
    Dialog(
        onDismissRequest = { if (canDismiss) onDismiss() }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            color = cardBackground
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "发现新版本",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // 不可关闭时（强制更新、下载中或已下载）不显示关闭按钮
                    if (canDismiss) {
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭") }
                    }
                }
                Text(
                    "最新版本 v${info.versionName}（版本号 ${info.versionCode}）",
                    color = textGray,
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(12.dp))

                // 更新说明（可滚动）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 200.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // A blank update log falls back to a default message.
                    Text(
                        info.updateLog.ifBlank { "本次更新优化了使用体验。" },
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }

                // The size line is hidden when the version info reports zero or a negative size.
                if (info.fileSize > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text("安装包大小：${formatFileSize(info.fileSize)}", color = textGray, fontSize = 12.sp)
                }

                // 下载进度
                if (downloading.value || pendingFile.value != null) {
                    Spacer(Modifier.height(16.dp))
                    // Truncates rather than rounds, for example 0.456 becomes 45.
                    val pct = (progress.floatValue * 100).toInt()
                    val progressText = when {
                        // Checked first so the completed message replaces the byte counts once the
                        // file exists.
                        pendingFile.value != null -> "下载完成，正在启动安装"
                        // A total of -1 or 0 means the length is unknown, so only the downloaded
                        // amount is shown.
                        totalBytes.value > 0 -> "正在下载 $pct%  （${formatFileSize(downloadedBytes.value)} / ${formatFileSize(totalBytes.value)}）"
                        else -> "正在下载 ${formatFileSize(downloadedBytes.value)}"
                    }
                    Text(progressText, color = textGray, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // With an unknown total the bar stays empty, because downloadApk reports 0
                    // progress in that case.
                    LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth().height(8.dp))
                }

                errorMessage.value?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = danger, fontSize = 12.sp)
                }
                if (needPermission.value) {
                    Spacer(Modifier.height(10.dp))
                    Text("已下载安装包，请允许本应用安装未知来源应用后继续安装", color = danger, fontSize = 12.sp)
                }

                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        when {
                            // Branch order matters: a pending file always retries installation,
                            // for example after the user grants the permission in settings and
                            // returns.
                            pendingFile.value != null -> {
                                // 已下载完成：重新触发安装（即「立即安装 / 授权后继续安装」）
                                val file = pendingFile.value
                                // needPermission becomes true for both a missing permission and an
                                // install intent that threw, so either case offers the
                                // continue-install action.
                                val started = file != null && installApk(context, file)
                                needPermission.value = !started
                            }
                            !downloading.value -> {
                                startDownload(
                                    scope = scope,
                                    downloading = downloading,
                                    errorMessage = errorMessage,
                                    needPermission = needPermission,
                                    progress = progress,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                    context = context,
                                    info = info,
                                    pendingFile = pendingFile
                                )
                            }
                        }
                    },
                    enabled = !downloading.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) {
                    // Mirrors the click branches so the label always names the action a tap will
                    // take.
                    val label = when {
                        downloading.value -> "正在下载…"
                        pendingFile.value != null && needPermission.value -> "继续安装"
                        pendingFile.value != null -> "立即安装"
                        else -> "立即更新"
                    }
                    Text(label, fontSize = 15.sp)
                }

                if (!info.forceUpdate) {
                    TextButton(
                        onClick = onDismiss,
                        enabled = !downloading.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("残忍拒绝") }
                } else {
                    Text(
                        "本次为强制更新，更新后才能继续使用",
                        fontSize = 11.sp,
                        color = danger,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }
        }
    }
}

/** 开始下载并在完成后启动安装 */
private fun startDownload(
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    needPermission: MutableState<Boolean>,
    progress: MutableFloatState,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    context: Context,
    info: AppVersionInfo,
    pendingFile: MutableState<File?>
) {
    // Guards against a second start racing the first, even though the button is also disabled
    // while downloading.
    if (downloading.value) return
    downloading.value = true
    // Clears the results of any earlier attempt so a retry after failure starts from zero.
    errorMessage.value = null
    needPermission.value = false
    progress.floatValue = 0f
    downloadedBytes.value = 0L
    totalBytes.value = 0L
    // The scope comes from rememberCoroutineScope, so the download is tied to the dialog staying
    // in composition.
    scope.launch {
        // Suspends until the whole file is written or has failed. The progress lambda already runs
        // on the main thread.
        val file = downloadApk(context, info.downloadUrl, info.versionName) { done, total, p ->
            downloadedBytes.value = done
            totalBytes.value = total
            progress.floatValue = p
        }
        // Cleared before the result is checked, so both success and failure re-enable the button.
        downloading.value = false
        if (file == null) {
            errorMessage.value = "下载失败，请检查网络后重试"
            return@launch
        }
        // Stored before installation is attempted, so the file is kept and the button switches to
        // install even if the attempt fails.
        pendingFile.value = file
        // 尝试直接启动安装；若缺少"安装权限"会弹出系统设置页
        if (!installApk(context, file)) {
            needPermission.value = true
        }
    }
}

/**
 * 下载 APK。
 * @param onProgress (已下载字节, 总字节, 进度0-1)，在主线程回调
 */
private suspend fun downloadApk(
    context: Context,
    url: String,
    versionName: String,
    onProgress: (Long, Long, Float) -> Unit
): File? = withContext(Dispatchers.IO) {
    // A blank URL returns null, which the caller reports as a network failure.
    if (url.isBlank()) return@withContext null
    try {
        val request = Request.Builder().url(url).get().build()
        updateHttpClient.newCall(request).execute().use { resp ->
            val body = if (resp.isSuccessful) resp.body else null
            if (body == null) return@withContext null

            val dir = File(context.getExternalFilesDir(null), "update").apply { mkdirs() }
            // Characters outside the allowed set become underscores, for example "1.2 beta"
            // becomes "1.2_beta".
            val safeName = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            // Downloading the same version again overwrites the earlier file.
            val outFile = File(dir, "jalvodex-$safeName.apk")

            val total = body.contentLength() // 可能为 -1 表示未知
            var done = 0L
            body.byteStream().use { input ->
                outFile.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        output.write(buf, 0, n)
                        done += n
                        // For example, 4,194,304 bytes done of 8,388,608 gives 0.5. coerceIn caps
                        // it at 1 if the server sends more than it declared.
                        val p = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                        // Switches to the main thread after every chunk of up to 16 KiB, because
                        // the callback writes Compose state.
                        withContext(Dispatchers.Main) { onProgress(done, total, p) }
                    }
                }
            }
            // Only checkable when the length is known. A stream that ended early leaves a
            // truncated file, which is deleted so it is never installed.
            if (total > 0 && done < total) {
                // 下载不完整，删除残缺文件
                outFile.delete()
                return@withContext null
            }
            outFile
        }
    } catch (_: Exception) {
        // Any exception, including timeouts and file errors, is reported to the caller as a plain
        // null.
        null
    }
}

/** 安装 APK。返回是否成功发起安装（未授权安装权限时返回 false 并打开设置页）。 */
private fun installApk(context: Context, file: File): Boolean {
    // From Android O onward, installing APKs needs the per-app unknown-sources permission. Without
    // it the user is sent to settings and the caller gets false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        Toast.makeText(context, "请允许安装未知来源应用", Toast.LENGTH_LONG).show()
        // Wrapped so a device with no matching settings activity does not crash. The Toast has
        // already told the user what to allow.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            )
        }
        return false
    }
    return try {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths, otherwise getUriForFile throws and the catch below
        // reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI, since it cannot open the app's files
            // directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        // The exception message is shown to the user, and the false return makes the dialog offer
        // continue-install.
        Toast.makeText(context, "安装包启动失败：${e.message}", Toast.LENGTH_LONG).show()
        false
    }
}
