/*
 * Runs the whole app UI in one activity, switching screens by a saveable string rather than a
 * navigation library. AppRoot keeps the current screen name and the chosen email id. Each screen's
 * callbacks first call the shared MainViewModel, for example openMailbox, and then set the next
 * screen name. After the screen is drawn, a pending announcement or app update dialog is layered
 * on top.
 */
package com.jalvodex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.components.AnnouncementDialog
import com.jalvodex.app.ui.components.UpdateDialog
import com.jalvodex.app.ui.components.performAnnouncementAction
import com.jalvodex.app.ui.screens.CreateScreen
import com.jalvodex.app.ui.screens.DetailScreen
import com.jalvodex.app.ui.screens.DisclaimerScreen
import com.jalvodex.app.ui.screens.MailboxScreen
import com.jalvodex.app.ui.screens.RecentScreen
import com.jalvodex.app.ui.theme.YMTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            YMTheme {
                AppRoot()
            }
        }
    }
}

/**
 * The default viewModel() is scoped to the activity, so every screen below gets the same
 * MainViewModel instance.
 */
@Composable
private fun AppRoot(model: MainViewModel = viewModel()) {
    // The app starts on "create". The when below has no else branch, so any other value would show
    // no screen.
    var screen by rememberSaveable { mutableStateOf("create") }
    // This stays empty until an email is opened. It is saved with the screen name so that, after
    // recreation, the "detail" screen still has its id.
    var detailId by rememberSaveable { mutableStateOf("") }
    // The context is read here during composition because performAnnouncementAction runs later in
    // a click callback, where composition locals cannot be read.
    val context = LocalContext.current
    when (screen) {
        "create" -> CreateScreen(
            vm = model,
            onCreated = { screen = "mailbox" },
            onOpenMailbox = { address ->
                model.openMailbox(address)
                screen = "mailbox"
            },
            onOpenRecent = { screen = "recent" },
            onOpenDisclaimer = {
                model.track("disclaimer_open")
                screen = "disclaimer"
            },
        )

        "disclaimer" -> {
            // This catches system back so it returns to "create" instead of finishing the
            // activity.
            BackHandler { screen = "create" }
            DisclaimerScreen(onBack = { screen = "create" })
        }

        "recent" -> {
            BackHandler { screen = "create" }
            RecentScreen(
                vm = model,
                onBack = { screen = "create" },
                onOpenAddress = { address ->
                    model.openMailbox(address)
                    screen = "mailbox"
                },
            )
        }

        "mailbox" -> {
            BackHandler { screen = "create" }
            MailboxScreen(
                vm = model,
                onNewMailbox = { screen = "create" },
                onBack = { screen = "create" },
                onOpenEmail = { id ->
                    detailId = id
                    model.openEmail(id)
                    screen = "detail"
                },
            )
        }

        "detail" -> {
            // Both system back and onBack call closeDetail before returning to "mailbox", so the
            // two ways out leave the model in the same state.
            BackHandler {
                model.closeDetail()
                screen = "mailbox"
            }
            DetailScreen(
                vm = model,
                emailId = detailId,
                onBack = {
                    model.closeDetail()
                    screen = "mailbox"
                },
            )
        }
    }
    // An announcement takes precedence over the update prompt.
    model.announcement?.let { announcement ->
        AnnouncementDialog(
            announcement = announcement,
            onDismiss = { model.dismissAnnouncement() },
            onButtonClick = { button ->
                model.track(if (button.type == "share") "announcement_share" else "announcement_click")
                performAnnouncementAction(context, button)
                model.dismissAnnouncement()
            },
        )
    } ?: model.appUpdate?.let { update ->
        UpdateDialog(info = update, onDismiss = { model.dismissAppUpdate() })
    }
}
