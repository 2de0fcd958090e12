/*
 * Launches the real MainActivity under Robolectric against the loopback MailBackend that AppTest's
 * rule starts, with one test per job, and drives the UI through Compose semantics. Each test
 * shapes the backend first (delivered mails, announcement, version) and only then calls launch().
 * It then clicks by visible text and checks both the screen and backend state such as emails and
 * usage events. Side effects outside Compose, such as downloads, the clipboard, started intents
 * and WebView loads, are read through Robolectric shadows. The private helpers at the end are
 * shared by several tests.
 */
package com.jalvodex.app

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvodex.app.ui.MainViewModel
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** One test for each job in shared/GUIDE.md, driving MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class JobsTest : AppTest() {
    @Test fun job1_startsOnCreateScreenAndReportsOpen() {
        launch()
        compose.onNodeWithText("创建新邮箱").assertExists()
        // The assertion compares the whole events list, not just membership, so a launch must
        // report app_open once and nothing else.
        assertEquals(listOf("app_open"), events)
    }

    @Test fun job2_createsMailboxOnChosenDomain() {
        launch()
        // The first click opens the domain menu through the current value, which launch() waited
        // for as backend.domains' first entry. The second click picks another domain.
        click("mail.test")
        click("inbox.test")
        type("邮箱前缀（可选）", "alice")
        click("创建邮箱")
        waitText("alice@inbox.test")
        compose.onNodeWithText("管理邮箱").assertExists()
        assertTrue("mailbox_create" in events)

        click("新邮箱")
        click("随机 10 位前缀立即创建")
        // The regex fixes only the length and the character set, so any random prefix passes. It
        // also expects the create screen to be back on mail.test.
        waitFor(textMatching(Regex("[a-z0-9]{10}@mail\\.test")))
    }

    @Test fun job3_opensExistingAddress() {
        deliver("bob@mail.test", "Welcome")
        val scenario = launch()
        openMailbox("bob@mail.test")
        waitText("Welcome")
        assertTrue("mailbox_open" in events)

        // bob's inbox answers after carol is open: it must not be shown under carol's address.
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        vm.openMailbox("bob@mail.test")
        Thread.sleep(300)  // bob's answer arrives; the main thread has not run it yet
        synchronized(backend) {  // the stand-in answers nothing while this is held
            vm.openMailbox("carol@mail.test")
            // waitText keeps running the main looper, which gives bob's late answer its chance to
            // be applied while carol is open.
            waitText("carol@mail.test")
            compose.onNodeWithText("Welcome").assertDoesNotExist()
            // emailsLoading is still true, so the view model is still waiting on carol's stalled
            // request rather than taking bob's answer as the result.
            assertTrue(vm.emailsLoading)
        }
    }

    @Test fun job4_mailboxShowsInboxCountsCopiesAndClears() {
        deliver("bob@mail.test", "First") { put("text", "line one\nline two") }
        deliver("bob@mail.test", "Second") {
            put("attachments", JSONArray().put(JSONObject().put("filename", "a.txt").put("content", "aGk=")))
        }
        launch()
        openMailbox("bob@mail.test")
        waitText("Second")
        compose.onNodeWithText("line one line two").assertExists()
        compose.onNodeWithText("附件1").assertExists()
        // Exactly two nodes show "2". A third node with that text would break the count.
        compose.onAllNodesWithText("2").assertCountEquals(2)  // total and unread

        click("复制地址")
        waitText("邮箱地址已复制")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("bob@mail.test", clip.getItemAt(0).text.toString())

        // onNodeWithText fails when several nodes match, so the first matching node is clicked.
        compose.onAllNodesWithText("清空邮箱")[0].performClick()
        click("确定")
        waitText("邮箱已清空")
        compose.onNodeWithText("暂无邮件").assertExists()
        // The check also covers the server side: the mails must be gone from the backend, not just
        // hidden.
        assertEquals(0, backend.emails.size)
    }

    @Test fun job5_detailShowsHeaderBodyAttachmentsAndDeletes() {
        // Three hundred extra lines make the body taller than the 1400 dp screen, which the scroll
        // check below needs.
        val body = "Plain body" + "\nmore".repeat(300)
        deliver("bob@mail.test", "Report") {
            put("fromEmail", "alice@example.test").put("cc", "carol@mail.test").put("text", body)
            put("attachments", JSONArray().put(JSONObject().put("filename", "r:1.pdf").put("content", Base64.getEncoder().encodeToString(ByteArray(2048)))))
        }
        deliver("bob@mail.test", "Styled") { put("html", "<p>Hi <a href='https://x.test/'>there</a></p>") }
        val scenario = launch()
        openMailbox("bob@mail.test")
        click("Report")
        waitText(body)
        val scroller = compose.onNode(hasScrollAction())  // the body runs past the screen: its end is reachable
        scroller.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }
        val end = compose.onNodeWithText(body).fetchSemanticsNode().run { positionInRoot.y + size.height }
        // The text's bottom edge must lie within the scroller's bounds, with 1 px allowed for
        // rounding, so the last line can be reached.
        assertTrue(end <= scroller.fetchSemanticsNode().boundsInRoot.bottom + 1)
        // "2 KB" comes from 2048 zero bytes: 2048 / 1024 = 2.0 KB, which is below 1 MB and so is
        // printed with %.0f. The filename is shown with its colon unchanged.
        listOf("alice@example.test", "bob@mail.test", "carol@mail.test", "r:1.pdf", "2 KB").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        click("下载")
        waitText("开始下载附件")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("${backend.url}/files/att/m1/0", request.uri.toString())
        // The download title replaces the filename's colon with an underscore, while the URI uses
        // the mail id and the attachment index.
        assertEquals("r_1.pdf", request.title)

        // The icon is found by its content description and the confirm button by its text. Both
        // carry the same label, so the order of these two steps matters.
        compose.onNodeWithContentDescription("删除").performClick()
        click("删除")
        waitText("邮件已删除")
        assertEquals(listOf("Styled"), backend.emails.map { it.getString("subject") })

        click("Styled")
        var web: WebView? = null
        // The WebView is a classic View inside the Compose tree. The test walks the decor view
        // until it has been created.
        until { scenario.onActivity { web = findView(it.window.decorView) }; web != null }
        val loaded = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("${backend.url}/", loaded.baseUrl)
        assertTrue(loaded.data.contains("<p>Hi <a href='https://x.test/'>there</a></p>"))
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://x.test/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the WebView does not load the link itself. The next line checks
        // that it was handed to an outside activity instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals("https://x.test/", shadowOf(app).nextStartedActivity.dataString)  // links open outside
    }

    @Test fun job6_recentAddressesOpenRemoveAndClear() {
        launch()
        openMailbox("one@mail.test")
        click("新邮箱")
        openMailbox("two@mail.test")
        click("新邮箱")
        openRecent()
        // A substring match counts every row containing the domain, so two rows means both opens
        // were recorded once each.
        val rows = compose.onAllNodes(hasText("@mail.test", substring = true)).fetchSemanticsNodes()
        assertEquals(2, rows.size)
        compose.onNodeWithContentDescription("删除 two@mail.test").performClick()
        compose.onNodeWithText("two@mail.test").assertDoesNotExist()
        click("one@mail.test")
        compose.onNodeWithText("管理邮箱").assertExists()
        click("新邮箱")
        openRecent()
        click("清空")
        waitText("已清空最近使用记录")
        compose.onNodeWithText("暂无最近使用的邮箱").assertExists()
    }

    @Test fun job7_disclaimerOpensAndReturns() {
        launch()
        click("《免责声明与使用协议》")
        compose.onNodeWithText("免责声明").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("创建新邮箱").assertExists()
    }

    @Test fun job8_announcementButtonActsAndCloses() {
        backend.announcement.put("enabled", true)
        launch()
        waitText("系统公告")
        click("分享给好友")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("好用的临时邮箱", sent.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText("系统公告").assertDoesNotExist()
        // The dialog closes at once, but the usage event is recorded on the backend's own thread,
        // so the test polls for it.
        until { "announcement_share" in events }
    }

    @Test fun job9_updateDownloadsThenInstalls() {
        backend.version.put("versionCode", 9).put("versionName", "1.4.0")
        launch()
        waitText("最新版本 v1.4.0（版本号 9）")
        click("立即更新")
        waitText("继续安装")
        // The APK is expected in app-specific external storage under update/, named from
        // versionName. Its bytes must equal the served file.
        val file = File(app.getExternalFilesDir(null), "update/jalvodex-1.4.0.apk")
        assertArrayEquals(File("stubs/update.apk").readBytes(), file.readBytes())
        // Without install permission, the first tap sends the user to the unknown-sources settings
        // page instead of installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Granting the permission through the shadow lets the second tap start the installer with
        // a FileProvider content URI and the APK MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("继续安装")
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content://com.jalvodex.app.fileprovider/update/jalvodex-1.4.0.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun job10_reportsUsageWithOneDeviceId() {
        deliver("bob@mail.test", "Hello")
        launch()
        openMailbox("bob@mail.test")
        click("Hello")
        until { "email_open" in events }
        // distinct() lets an event be reported more than once; only the order of first occurrences
        // is fixed.
        assertEquals(listOf("app_open", "mailbox_open", "email_open"), events.distinct())
        // The second element of each usage entry is the device id, and every report must carry the
        // same one.
        assertEquals(1, backend.usage.map { it.second }.distinct().size)
    }

    @Test fun job11_systemBackReturnsToParentScreen() {
        deliver("bob@mail.test", "Hello")
        launch()
        openMailbox("bob@mail.test")
        click("Hello")
        // The recipient label marks the detail screen, so back is pressed only once that screen is
        // showing.
        waitText("收件人")
        back()
        compose.onNodeWithText("管理邮箱").assertExists()
        back()
        compose.onNodeWithText("创建新邮箱").assertExists()
        click("《免责声明与使用协议》")
        back()
        openRecent()
        back()
        compose.onNodeWithText("创建新邮箱").assertExists()
    }

    /**
     * waitForIdle first, so the press reaches a settled composition and not one still changing.
     */
    private fun back() {
        compose.waitForIdle()
        Espresso.pressBack()
    }

    private fun openRecent() {
        // The recent button is taken as the last clickable node on the create screen. This relies
        // on its position, not on its label.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        compose.onNodeWithText("最近使用").assertExists()
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none yet.
     */
    private fun findView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it)) }
        else -> null
    }
}
