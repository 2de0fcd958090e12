/*
 * Checks how ApiClient.fetchDomains turns an HTTP status and body into either an ApiException
 * message or a list of domains. The checks run against a JDK HttpServer on a free loopback port.
 * Every path is answered by one handler that reads the mutable status and body fields, so a test
 * sets those fields first and then calls the client.
 */
package com.jalvodex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvodex.app.data.ApiClient
import com.jalvodex.app.data.ApiException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** ApiClient's envelope rules, against a loopback server that answers with a given status and body. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    private var status = 200
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            // For HttpServer, -1 means the response has no body; a length of 0 would instead mean
            // a chunked response.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"

    @After fun stop() = server.stop(0)

    /**
     * Returns the exception's message, or null when the call succeeded.
     */
    private fun failure(status: Int, body: String): String? {
        this.status = status
        this.body = body
        return try {
            runBlocking { ApiClient.fetchDomains(url) }
            null
        } catch (e: ApiException) {
            e.message
        }
    }

    @Test fun errorThenMessageThenHttpCode() {
        // Precedence of the failure messages: a non-blank error field wins. A blank error falls
        // back to the message field. A body that is not JSON gives the HTTP-code text on 503, and
        // the bad-content text on 200.
        assertEquals("E", failure(400, """{"error":"E","message":"M"}"""))
        assertEquals("M", failure(400, """{"error":" ","message":"M"}"""))
        assertEquals("请求失败（HTTP 503）", failure(503, "<html>busy</html>"))
        assertEquals("服务器返回内容异常", failure(200, "not json"))
    }

    @Test fun missingDataGivesEmptyListAndBlankNamesAreSkipped() {
        // failure() is used here only to set status 200 and body "{}"; the second call then
        // returns the list.
        assertEquals(emptyList<String>(), runBlocking { failure(200, "{}"); ApiClient.fetchDomains(url) })
        body = """{"data":{"domains":[{"name":"a.test"},{"name":" "},"x"]}}"""
        // Only a.test survives, because " " is blank and "x" is not an object with a name.
        assertEquals(listOf("a.test"), runBlocking { ApiClient.fetchDomains(url) })
    }
}
