/*
 * Drives the app against the in-memory backend held in `backend`, changing its domains, emails,
 * announcement or version before or after `launch()`, then checks the text on screen and the
 * recorded `events`. The recent-address test skips the UI and builds fresh `SettingsStore`
 * instances on `app`, so what it checks must come from what was persisted. The announcement test
 * calls `performAnnouncementAction` directly and reads each started intent back from Robolectric's
 * shadow of the application.
 */
package com.jalvodex.app

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvodex.app.data.AnnouncementButton
import com.jalvodex.app.data.SettingsStore
import com.jalvodex.app.ui.components.performAnnouncementAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest : AppTest() {
    /**
     * A test that proves text never shows cannot wait for it to appear, so every such test ends
     * here instead of calling `assertDoesNotExist` directly.
     */
    private fun assertGone(text: String) {
        Thread.sleep(300)  // lets a pending answer of the stand-in arrive first
        compose.waitForIdle()
        compose.onNodeWithText(text).assertDoesNotExist()
    }

    /**
     * Tries three inputs in turn: a prefix of only spaces, which counts as blank; a prefix with an
     * inner space; and an address to open that has no domain. The create screen must still be
     * showing, and `events` must hold only `app_open`, after all three.
     */
    @Test fun createChecksPrefixDomainAndAddress() {
        launch()
        type("邮箱前缀（可选）", "  ")
        click("创建邮箱")
        waitText("请输入邮箱前缀")
        type("邮箱前缀（可选）", "a b")
        click("创建邮箱")
        waitText("前缀只能包含字母、数字、点、下划线和短横线")
        type("邮箱地址", "bob")
        click("打开")
        waitText("请输入完整邮箱地址")
        compose.onNodeWithText("创建新邮箱").assertExists()
        assertEquals(listOf("app_open"), events)
    }

    /**
     * The domain is removed after launch, so the picker still offers mail.test but the backend
     * answers 400. The backend's error text must appear as sent, and the manage screen must not
     * open.
     */
    @Test fun createShowsBackendRefusal() {
        launch()
        backend.domains.remove("mail.test")
        click("创建邮箱")
        waitText("域名不可用：mail.test")
        compose.onNodeWithText("管理邮箱").assertDoesNotExist()
    }

    /**
     * With an empty list, both create buttons stay disabled. Only the retry button fetches the
     * list again, and that is what brings in late.test.
     */
    @Test fun noDomainsDisablesCreateUntilRetryLoadsThem() {
        backend.domains.clear()
        launch()
        compose.onNodeWithText("创建邮箱").assertIsNotEnabled()
        compose.onNodeWithText("随机 10 位前缀立即创建").assertIsNotEnabled()
        backend.domains.add("late.test")
        click("重试加载域名")
        waitText("late.test")
    }

    /**
     * Clicking the current domain opens the picker. The refresh icon fetches the list again, and
     * picking new.test must close the dialog and make new.test the shown domain.
     */
    @Test fun pickerRefreshesDomains() {
        launch()
        click("mail.test")
        backend.domains.add("new.test")
        compose.onNodeWithContentDescription("刷新域名").performClick()
        waitText("new.test")
        click("new.test")
        assertGone("inbox.test")  // the dialog closed on the pick
        compose.onNodeWithText("new.test").assertExists()
    }

    /**
     * The virtual clock is advanced rather than waited on. 5 000 ms brings one automatic refresh,
     * and after the toggle 10 000 ms spans two intervals, yet `Unseen` must not appear.
     */
    @Test fun inboxRefreshesEveryFiveSecondsUntilSwitchedOff() {
        launch()
        openMailbox("bob@mail.test")
        waitText("暂无邮件")  // the first load is back, so its answer can't land after the refresh's
        deliver("bob@mail.test", "Later")
        compose.mainClock.advanceTimeBy(5_000)
        waitText("Later")
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        deliver("bob@mail.test", "Unseen")
        compose.mainClock.advanceTimeBy(10_000)
        assertGone("Unseen")
    }

    /**
     * The email list is already loaded when the backend's emails are cleared, so opening `Gone`
     * gets a 404. Both the screen's failure text and the backend's error text are expected.
     */
    @Test fun missingEmailShowsLoadFailure() {
        deliver("bob@mail.test", "Gone")
        launch()
        openMailbox("bob@mail.test")
        backend.emails.clear()
        click("Gone")
        waitText("邮件不存在或加载失败")
        waitText("邮件不存在")
    }

    @Test fun recentListIsNewestFirstWithoutDuplicatesAcrossRestarts() {
        SettingsStore(app).apply { addRecent("a@x.test"); addRecent("b@x.test"); addRecent("a@x.test") }
        val reopened = SettingsStore(app)
        assertEquals(listOf("a@x.test", "b@x.test"), reopened.recentAddresses())
        reopened.removeRecent("a@x.test")
        assertEquals(listOf("b@x.test"), SettingsStore(app).recentAddresses())
        // Two separate instances must read the same `deviceId`.
        assertEquals(SettingsStore(app).deviceId, SettingsStore(app).deviceId)
    }

    @Test fun updateIsOfferedOnlyAboveVersionEight() {
        launch()
        // Waiting for `app_open` lets startup finish its calls first, so a missing dialog is not
        // just a late one. The next two tests set versionCode 9 to bring the dialog up.
        until { "app_open" in events }
        assertGone("发现新版本")
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        // `forceUpdate` must remove both ways out: the decline button and the close icon.
        backend.version.put("versionCode", 9).put("forceUpdate", true)
        launch()
        waitText("本次为强制更新，更新后才能继续使用")
        compose.onNodeWithText("残忍拒绝").assertDoesNotExist()
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
    }

    @Test fun optionalUpdateDismisses() {
        backend.version.put("versionCode", 9)
        launch()
        click("残忍拒绝")
        assertGone("发现新版本")
    }

    @Test fun announcementNeedsEnabledAndContentOrButtons() {
        // The announcement is enabled but has empty content and no buttons, so no dialog may
        // appear.
        backend.announcement.put("enabled", true).put("content", "").put("buttons", org.json.JSONArray())
        launch()
        assertGone("系统公告")
    }

    @Test fun announcementWithContentOnlyCloses() {
        // Removing `buttons` leaves only the data file's content. Closing the dialog must record
        // no event that starts with "announcement".
        backend.announcement.put("enabled", true).remove("buttons")
        launch()
        waitText("欢迎使用临时邮箱，邮件仅保存一段时间。")
        click("关闭")
        assertGone("系统公告")
        assertEquals(null, events.find { it.startsWith("announcement") })
    }

    @Test fun announcementActionChosenByType() {
        // Runs one action, then removes the activity it started from the shadow's queue and
        // returns it.
        fun started(type: String, value: String): Intent {
            performAnnouncementAction(app, AnnouncementButton("b", type, value))
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(
            "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=12345&card_type=group&source=qrcode",
            started("qqgroup", " 12345 ").dataString
        )
        assertEquals("https://qm.test/g", started("qqgroup", "https://qm.test/g").dataString)
        started("share", "hello").let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("com.tencent.mobileqq", it.`package`)
            assertEquals("hello", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        started("link", "https://x.test/").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://x.test/", it.dataString)
        }
        shadowOf(app).checkActivities(true)  // nothing handles these now: each failure is swallowed
        performAnnouncementAction(app, AnnouncementButton("b", "share", "hello"))
        // A button with an empty type is also tried. The null below shows that neither call
        // recorded a started activity.
        performAnnouncementAction(app, AnnouncementButton("b", "", "https://x.test/"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
