/*
 * Text helpers for the screens: the backend's ISO-8601 times in local time, byte counts as KB/MB,
 * and a mail's HTML made to fit the detail WebView.
 */
package com.jalvodex.app.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val shortTime = DateTimeFormatter.ofPattern("MM-dd HH:mm")
private val fullTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Formats an ISO-8601 instant in local time; text that does not parse is shown as it is. */
private fun formatInstant(raw: String, format: DateTimeFormatter): String =
    runCatching { format.format(Instant.parse(raw).atZone(ZoneId.systemDefault())) }.getOrDefault(raw)

/** 列表中的短时间，例如 12-17 08:30 */
fun formatDateTime(raw: String): String = formatInstant(raw, shortTime)

/** 详情中的完整时间，例如 2026-12-17 08:30:05 */
fun formatFullTime(raw: String): String = formatInstant(raw, fullTime)

/** 将字节数格式化为可读大小（KB/MB） */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0) return "-"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return if (mb >= 1) "%.2f MB".format(mb) else "%.0f KB".format(kb)
}

/**
 * Wraps the mail's HTML in a page with a device-width viewport whose images and tables stay inside
 * the width. Relative links resolve against baseUrl, which the WebView gets as its base.
 */
fun prepareEmailHtml(html: String, baseUrl: String): String = """
    <!DOCTYPE html>
    <html><head>
    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <style>
    body { margin: 12px; word-wrap: break-word; overflow-wrap: break-word; }
    img, table { max-width: 100% !important; height: auto !important; }
    </style>
    </head><body>$html</body></html>
""".trimIndent()
