/*
 * Wraps a mail backend's HTTP endpoints as suspend functions. Each one builds an OkHttp request,
 * adds the same key, version and Accept headers, and passes it to execute, which runs on the IO
 * dispatcher. execute turns a failed status into ApiException using the server's text, and
 * otherwise returns the parsed JSON envelope; callers then unwrap its data field into domain
 * objects. Each call takes the base URL, normalized by base, so the object keeps no per-server
 * state beyond one shared OkHttpClient. clearMailbox relies on fetchEmails to collect ids before
 * sending a single batch delete.
 */
package com.jalvodex.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 前台 `/api/` 接口客户端。
 * 请求头注入 `x-api-key` + `x-api-version: 1.8`。
 */
object ApiClient {
    /**
     * One client serves every call, so connections are pooled; connecting may take up to 15
     * seconds and reads and writes up to 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    private const val API_VERSION = "1.8"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * Strips surrounding whitespace and every trailing slash so appending a path gives exactly one
     * slash, e.g. " host// " plus "/api/domains" becomes "host/api/domains".
     */
    private fun base(baseUrl: String): String = baseUrl.trim().trimEnd('/')

    /**
     * URLEncoder form-encodes, so a space becomes '+' and '@' becomes %40; the same encoding is
     * used for the query value in fetchEmails and for the id path segments.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** 注入 API 版本与 x-api-key 鉴权请求头 */
    private fun Request.Builder.apiHeaders(): Request.Builder = this
        .header("x-api-key", API_KEY)
        .header("x-api-version", API_VERSION)
        .header("Accept", "application/json")

    /** 统一执行请求并解析后端 {data,error/message} 包络 */
    private suspend fun execute(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response even when an ApiException is thrown inside it; the body is read
        // once, and a missing body becomes empty text.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A body that is not JSON, empty text included, leaves obj null instead of throwing,
            // so the status check below decides which error is raised.
            val obj = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) {
                // On a failed status the server's non-blank error wins, then a non-blank message,
                // and only if both are missing is the HTTP code reported.
                val msg = obj?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: obj?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "请求失败（HTTP ${response.code}）"
                throw ApiException(msg)
            }
            // A successful status with an unparsable body still fails, so every caller receives a
            // JSONObject or an exception.
            obj ?: throw ApiException("服务器返回内容异常")
        }
    }

    /** 获取可用域名列表 */
    suspend fun fetchDomains(baseUrl: String): List<String> {
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/domains")
            .get()
            .apiHeaders()
            .build()
        // A missing data or domains field gives an empty list rather than an error; entries that
        // are not objects or have a blank name are skipped.
        val data = execute(req).optJSONObject("data")
        val arr = data?.optJSONArray("domains") ?: JSONArray()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i)?.optString("name").orEmpty()
            if (d.isNotBlank()) out.add(d)
        }
        return out
    }

    /**
     * 创建/获取邮箱，返回完整地址。
     * 后端返回 data.mailbox.fullAddress。
     */
    suspend fun createMailbox(baseUrl: String, prefix: String, domain: String): String {
        val body = JSONObject().put("prefix", prefix).put("domainName", domain)
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/mailboxes")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apiHeaders()
            .build()
        // If fullAddress is absent or blank, the address is built locally, so prefix "a" and
        // domain "b" return "a@b".
        val mailbox = execute(req).optJSONObject("data")?.optJSONObject("mailbox")
        val address = mailbox?.optString("fullAddress").orEmpty()
        if (address.isNotBlank()) return address
        return "$prefix@$domain"  // fallback
    }

    /** 按邮箱地址获取邮件列表 */
    suspend fun fetchEmails(baseUrl: String, address: String): List<EmailSummary> {
        // At most 200 emails are requested, so a larger mailbox is only partly listed.
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/emails?mailbox=${encode(address)}&limit=200")
            .get()
            .apiHeaders()
            .build()
        val data = execute(req).optJSONObject("data")
        val arr = data?.optJSONArray("emails") ?: JSONArray()
        val out = ArrayList<EmailSummary>(arr.length())
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are dropped without error.
            val item = arr.optJSONObject(i) ?: continue
            out.add(parseSummary(item))
        }
        return out
    }

    /**
     * Absent fields fall back to empty strings, false or zero, and a blank subject gets a
     * placeholder; attachmentCount is the length of the attachments array, read separately from
     * the hasAttachments flag.
     */
    private fun parseSummary(item: JSONObject): EmailSummary = EmailSummary(
        id = item.optString("_id"),
        from = item.optString("from"),
        to = item.optString("to"),
        subject = item.optString("subject").ifBlank { "(无主题)" },
        text = item.optString("text"),
        read = item.optBoolean("read"),
        receivedAt = item.optString("receivedAt"),
        hasAttachments = item.optBoolean("hasAttachments"),
        attachmentCount = item.optJSONArray("attachments")?.length() ?: 0
    )

    /** 获取单封邮件详情 */
    suspend fun fetchEmail(baseUrl: String, id: String): EmailDetail {
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/emails/${encode(id)}")
            .get()
            .apiHeaders()
            .build()
        // A successful response without data.email is reported as a missing email.
        val email = execute(req).optJSONObject("data")?.optJSONObject("email")
            ?: throw ApiException("邮件不存在")
        val attachments = email.optJSONArray("attachments") ?: JSONArray()
        val atts = ArrayList<AttachmentInfo>(attachments.length())
        for (i in 0 until attachments.length()) {
            val a = attachments.optJSONObject(i) ?: continue
            atts.add(
                AttachmentInfo(
                    filename = a.optString("filename").ifBlank { "附件" },
                    size = a.optLong("size"),
                    url = a.optString("path"),
                    contentType = a.optString("contentType")
                )
            )
        }
        // The id is taken from _id, or from id when _id is blank.
        return EmailDetail(
            id = email.optString("_id").ifBlank { email.optString("id") },
            from = email.optString("from"),
            fromEmail = email.optString("fromEmail"),
            to = email.optString("to"),
            cc = email.optString("cc"),
            subject = email.optString("subject").ifBlank { "(无主题)" },
            text = email.optString("text"),
            html = email.optString("html"),
            read = email.optBoolean("read"),
            receivedAt = email.optString("receivedAt"),
            attachments = atts
        )
    }

    /** 删除一封邮件 */
    suspend fun deleteEmail(baseUrl: String, id: String) {
        // The response is ignored; success is signalled only by execute not throwing.
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/emails/${encode(id)}")
            .delete()
            .apiHeaders()
            .build()
        execute(req)
    }

    /** 清空当前邮箱：查询全部邮件并批量删除 */
    suspend fun clearMailbox(baseUrl: String, address: String) {
        // Ids come from fetchEmails, so one call deletes at most the 200 emails it lists.
        val ids = fetchEmails(baseUrl, address).map { it.id }
        // An empty mailbox returns early and sends no batch request.
        if (ids.isEmpty()) return
        val body = JSONObject()
            .put("action", "delete")
            .put("emailIds", JSONArray().apply { ids.forEach { put(it) } })
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/emails/batch")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apiHeaders()
            .build()
        execute(req)
    }

    /** 获取公告（带按钮） */
    suspend fun fetchAnnouncement(baseUrl: String): Announcement? {
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/app/announcement")
            .get()
            .apiHeaders()
            .build()
        // A response without data yields null instead of an announcement.
        val data = execute(req).optJSONObject("data") ?: return null
        val buttons = data.optJSONArray("buttons") ?: JSONArray()
        val parsedButtons = ArrayList<AnnouncementButton>(buttons.length())
        for (i in 0 until buttons.length()) {
            val b = buttons.optJSONObject(i) ?: continue
            val text = b.optString("text")
            val value = b.optString("value")
            // A button is kept only when both text and value are non-blank; a missing type becomes
            // "link".
            if (text.isNotBlank() && value.isNotBlank()) {
                parsedButtons.add(
                    AnnouncementButton(
                        text = text,
                        type = b.optString("type").ifBlank { "link" },
                        value = value
                    )
                )
            }
        }
        return Announcement(
            enabled = data.optBoolean("enabled"),
            title = data.optString("title").ifBlank { "系统公告" },
            content = data.optString("content"),
            buttons = parsedButtons
        )
    }

    /** 获取版本信息（检查更新） */
    suspend fun fetchAppVersion(baseUrl: String): AppVersionInfo? {
        val b = base(baseUrl)
        val req = Request.Builder()
            .url("$b/api/app/version")
            .get()
            .apiHeaders()
            .build()
        val data = execute(req).optJSONObject("data") ?: return null
        // A value such as "/files/app.apk" with base "host" becomes "host/files/app.apk", while a
        // value without a leading slash, empty included, is used as is.
        val rawUrl = data.optString("downloadUrl")
        // downloadUrl 以 / 开头时拼接成绝对下载地址
        val fullUrl = if (rawUrl.startsWith("/")) "$b$rawUrl" else rawUrl
        return AppVersionInfo(
            enabled = data.optBoolean("enabled"),
            versionCode = data.optInt("versionCode"),
            versionName = data.optString("versionName"),
            updateLog = data.optString("updateLog"),
            forceUpdate = data.optBoolean("forceUpdate"),
            downloadUrl = fullUrl,
            fileSize = data.optLong("fileSize")
        )
    }

    /** 上报使用统计事件 */
    suspend fun reportUsage(baseUrl: String, event: String, deviceId: String) {
        // Failures propagate as ApiException, so the caller decides whether a failed usage report
        // matters.
        val body = JSONObject().put("event", event).put("deviceId", deviceId)
        val req = Request.Builder()
            .url("${base(baseUrl)}/api/app/usage")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apiHeaders()
            .build()
        execute(req)
    }
}
