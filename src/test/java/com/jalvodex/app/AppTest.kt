package com.jalvodex.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Config
import stubs.MailBackend

/** Starts the backend stand-in on a free loopback port and points the app at it (outer rule). */
class BackendRule : ExternalResource() {
    lateinit var backend: MailBackend

    override fun before() {
        backend = MailBackend.load(File("stubs/backend.json")).start()
        System.setProperty("jalvodex.baseUrl", backend.url)
    }

    override fun after() {
        backend.stop()
        System.clearProperty("jalvodex.baseUrl")
    }
}

/** Each test sets the stand-in up, then launches the real MainActivity against it (tall screen, no scrolling). */
@Config(qualifiers = "w400dp-h1400dp")
abstract class AppTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    val backend get() = server.backend
    val app get() = ApplicationProvider.getApplicationContext<Application>()
    val events get() = backend.usage.map { it.first }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Lifecycle caches the first Application in a static factory, which would hand each later
     * test's view model the first test's Application (and its settings); a new app process has none.
     */
    fun launch(): ActivityScenario<MainActivity> {
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java).also {
            scenarios.add(it)
            waitFor(hasText(backend.domains.firstOrNull() ?: "选择邮箱后缀"))
        }
    }

    /** An activity left open would stay among the compose roots of the next test. */
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /** Waits in real time, since the stand-in answers on its own threads. */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    fun waitFor(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun waitText(text: String) = waitFor(hasText(text))

    fun click(text: String) {
        waitText(text)
        compose.onNodeWithText(text).performClick()
    }

    fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    fun openMailbox(address: String) {
        type("邮箱地址", address)
        click("打开")
        waitText(address)
    }

    fun deliver(to: String, subject: String, body: JSONObject.() -> Unit = {}): String =
        backend.deliver(JSONObject().put("to", to).put("from", "Alice").put("subject", subject).apply(body))

    fun textMatching(regex: Regex) = SemanticsMatcher("text ~ $regex") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.matches(it.text) }
    }
}
