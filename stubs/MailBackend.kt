/*
 * Stand-in for the mail backend that data/ApiClient calls; it is not the real server. It serves
 * the same /api/ routes and JSON envelopes ({"data": …}, or a non-2xx status with {"error": …}),
 * keeps emails, attachment bytes and usage reports in memory, and takes its domains,
 * announcement and version offer from a data file (stubs/backend.json). Mail arrives through
 * POST /inbound (or deliver() in-process), the stand-in's side of receiving mail.
 * Start it on its own with: mvn -q test-compile exec:java  (loopback port 8080, or a second argument)
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MailBackend(config: JSONObject, dataDir: File) {
    val domains: MutableList<String> = config.getJSONArray("domains").let { a -> MutableList(a.length()) { a.getString(it) } }
    val announcement: JSONObject = config.getJSONObject("announcement")
    val version: JSONObject = config.getJSONObject("version")
    /** Every usage report as (event, deviceId), in arrival order. */
    val usage = mutableListOf<Pair<String, String>>()
    /** Newest first; each is the detail record that GET /api/emails/{id} returns. */
    val emails = mutableListOf<JSONObject>()
    private val files = mutableMapOf<String, ByteArray>()
    private var nextId = 1
    private lateinit var server: HttpServer

    init {
        val name = version.getString("file")
        files["/files/$name"] = File(dataDir, name).readBytes()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Port 0 takes a free one. */
    fun start(port: Int = 0): MailBackend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Receives one mail: {to, from, fromEmail?, cc?, subject, text?, html?, attachments?: [{filename, contentType, content (base64)}]}. */
    @Synchronized
    fun deliver(mail: JSONObject): String {
        val id = "m${nextId++}"
        val attachments = JSONArray()
        val parts = mail.optJSONArray("attachments") ?: JSONArray()
        for (i in 0 until parts.length()) {
            val part = parts.getJSONObject(i)
            val bytes = Base64.getDecoder().decode(part.getString("content"))
            val path = "/files/att/$id/$i"
            files[path] = bytes
            attachments.put(
                JSONObject().put("filename", part.getString("filename")).put("size", bytes.size)
                    .put("path", path).put("contentType", part.optString("contentType", "application/octet-stream"))
            )
        }
        val email = JSONObject().put("_id", id).put("to", mail.getString("to").lowercase())
            .put("from", mail.getString("from")).put("subject", mail.optString("subject"))
            .put("text", mail.optString("text")).put("html", mail.optString("html")).put("read", false)
            .put("receivedAt", Instant.now().toString()).put("hasAttachments", attachments.length() > 0)
            .put("attachments", attachments)
        for (key in listOf("fromEmail", "cc")) if (mail.has(key)) email.put(key, mail.getString(key))
        emails.add(0, email)
        return id
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        try {
            when {
                get && path == "/api/domains" ->
                    ok(ex, JSONObject().put("domains", JSONArray(domains.map { JSONObject().put("name", it) })))
                post && path == "/api/mailboxes" -> createMailbox(ex, body(ex))
                get && path == "/api/emails" -> {
                    val query = query(ex)
                    val mailbox = query["mailbox"].orEmpty().lowercase()
                    val limit = query["limit"]?.toIntOrNull() ?: 20
                    val list = emails.filter { it.getString("to") == mailbox }.take(limit)
                        .map { JSONObject(it.toString()).apply { remove("html") } }
                    ok(ex, JSONObject().put("emails", JSONArray(list)))
                }
                post && path == "/api/emails/batch" -> {
                    val req = body(ex)
                    if (req.optString("action") != "delete") return fail(ex, 400, "不支持的操作")
                    val ids = req.getJSONArray("emailIds").let { a -> List(a.length()) { a.getString(it) } }
                    val before = emails.size
                    emails.removeAll { it.getString("_id") in ids }
                    ok(ex, JSONObject().put("deleted", before - emails.size))
                }
                path.startsWith("/api/emails/") -> {
                    val id = URLDecoder.decode(path.removePrefix("/api/emails/"), "UTF-8")
                    val email = emails.find { it.getString("_id") == id } ?: return fail(ex, 404, "邮件不存在")
                    when (ex.requestMethod) {
                        "GET" -> ok(ex, JSONObject().put("email", email.put("read", true)))
                        "DELETE" -> { emails.remove(email); ok(ex, JSONObject().put("deleted", 1)) }
                        else -> fail(ex, 405, "不支持的方法")
                    }
                }
                get && path == "/api/app/announcement" -> ok(ex, announcement)
                get && path == "/api/app/version" -> {
                    val downloadUrl = "/files/${version.getString("file")}"
                    val info = JSONObject(version.toString()).put("downloadUrl", downloadUrl)
                        .put("fileSize", files.getValue(downloadUrl).size)
                    info.remove("file")
                    ok(ex, info)
                }
                post && path == "/api/app/usage" -> {
                    val req = body(ex)
                    usage.add(req.getString("event") to req.getString("deviceId"))
                    println("usage: ${req.getString("event")} from ${req.getString("deviceId")}")
                    ok(ex, JSONObject().put("recorded", true))
                }
                post && path == "/inbound" -> ok(ex, JSONObject().put("id", deliver(body(ex))))
                get && path in files -> send(ex, 200, files.getValue(path), "application/octet-stream")
                else -> fail(ex, 404, "接口不存在")
            }
        } catch (e: JSONException) {
            fail(ex, 400, "请求内容有误：${e.message}")
        }
    }

    private fun createMailbox(ex: HttpExchange, req: JSONObject) {
        val prefix = req.getString("prefix").trim()
        val domain = req.getString("domainName")
        if (prefix.isEmpty()) return fail(ex, 400, "邮箱前缀不能为空")
        if (domain !in domains) return fail(ex, 400, "域名不可用：$domain")
        ok(ex, JSONObject().put("mailbox", JSONObject().put("fullAddress", "$prefix@$domain".lowercase())))
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun ok(ex: HttpExchange, data: JSONObject) = json(ex, 200, JSONObject().put("data", data))

    private fun fail(ex: HttpExchange, status: Int, error: String) = json(ex, status, JSONObject().put("error", error))

    private fun json(ex: HttpExchange, status: Int, obj: JSONObject) =
        send(ex, status, obj.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** Reads the data file; the version's package file lies beside it. */
        fun load(dataFile: File) = MailBackend(JSONObject(dataFile.readText()), dataFile.absoluteFile.parentFile)
    }
}

fun main(args: Array<String>) {
    val backend = MailBackend.load(File(args.getOrElse(0) { "stubs/backend.json" }))
        .start(args.getOrNull(1)?.toInt() ?: 8080)
    println("mail backend stand-in at ${backend.url}")
}
