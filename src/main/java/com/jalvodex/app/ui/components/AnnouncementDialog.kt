/*
 * Shows an announcement in a modal dialog with its title, its content, one full-width button per
 * announcement button and a close button. The dialog only reports clicks through callbacks, so the
 * caller decides what a click does, for example by passing the button to
 * performAnnouncementAction. That function picks a behaviour from the button's type string:
 * "qqgroup" opens a link, "share" sends plain text, and any other type opens the value as a URI.
 * Every startActivity call is guarded, so a missing handler app is silently ignored.
 */
package com.jalvodex.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalvodex.app.data.Announcement
import com.jalvodex.app.data.AnnouncementButton
import com.jalvodex.app.ui.theme.cardBackground

/**
 * Holds no state: a back press, an outside tap and the close button all call onDismiss, so the
 * caller owns whether the dialog stays shown.
 */
@Composable
fun AnnouncementDialog(
    announcement: Announcement,
    onDismiss: () -> Unit,
    onButtonClick: (AnnouncementButton) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            color = cardBackground
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(announcement.title, style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))
                Text(announcement.content)
                Spacer(modifier = Modifier.height(16.dp))
                Column {
                    // Buttons appear in list order, and an empty list leaves only the close
                    // button; a button click does not dismiss the dialog.
                    announcement.buttons.forEach { button ->
                        Button(
                            onClick = { onButtonClick(button) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(button.text, fontSize = 14.sp)
                        }
                    }
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("关闭")
                    }
                }
            }
        }
    }
}

/**
 * Reports no outcome: every failure is swallowed.
 */
fun performAnnouncementAction(context: Context, button: AnnouncementButton) {
    when (button.type) {
        "qqgroup" -> {
            // Trimming keeps surrounding spaces out of both the prefix check and the built URI.
            var uriStr = button.value.trim()
            // A bare group number is turned into a QQ group card link
            if (!uriStr.startsWith("http") && !uriStr.startsWith("mqqapi://")) {
                // For example "12345" becomes the uin parameter, while any value starting with
                // "http", including "https", passes through unchanged.
                uriStr = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$uriStr&card_type=group&source=qrcode"
            }
            // If no app handles the link, a fixed web page is tried; that attempt is itself
            // wrapped in runCatching, so a second failure is ignored too.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)))
            } catch (_: Exception) {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://qun.qq.com/"))) }
            }
        }
        "share" -> {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, button.value)
            }
            try {
                // Only a copy is restricted to the package, so sendIntent stays unrestricted for
                // the chooser fallback.
                context.startActivity(Intent(sendIntent).setPackage("com.tencent.mobileqq"))
            } catch (_: Exception) {
                runCatching { context.startActivity(Intent.createChooser(sendIntent, "分享到QQ")) }
            }
        }
        else -> {
            // Unknown types, including an empty one, treat the value as a URI; any failure to
            // start an activity is swallowed.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(button.value))) }
        }
    }
}
