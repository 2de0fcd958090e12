/*
 * Lists the recently used mailbox addresses from the view model, newest first. Tapping a row opens
 * that mailbox through the caller's callback, the trailing icon removes one address, and the top
 * bar clears them all; the clear message shows in a snackbar like on the other screens.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.components.YMTopBar
import com.jalvodex.app.ui.theme.borderColor
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.danger
import com.jalvodex.app.ui.theme.textGray

/** 最近使用：点击打开邮箱，单条删除，顶栏清空全部。 */
@Composable
fun RecentScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onOpenAddress: (String) -> Unit,
) {
    // The host is remembered so it survives recomposition. It belongs to this screen, so messages
    // raised while it is shown appear in this screen's snackbar.
    val snackbar = remember { SnackbarHostState() }
    // The effect is keyed on vm.message, so each change of message restarts it. A new message that
    // arrives while a snackbar is still up cancels the old run before its consumeMessage call.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out. consumeMessage
            // therefore runs only after the text has actually been on screen.
            snackbar.showSnackbar(it)
            vm.consumeMessage()
        }
    }
    // The clear action appears only while the list has entries. Any message that clearRecent sets
    // comes back through vm.message and the effect above; job6 waits for that message.
    Scaffold(
        topBar = {
            YMTopBar(
                title = "最近使用",
                onBack = onBack,
                actions = {
                    if (vm.recent.isNotEmpty()) TextButton(onClick = { vm.clearRecent() }) { Text("清空") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (vm.recent.isEmpty()) {
            // An empty list replaces the whole list with a centred hint. The hint still applies
            // the Scaffold padding, so it is centred in the area below the bar.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("暂无最近使用的邮箱", color = textGray, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique, so vm.recent is expected to hold each address
                // once. Keying by address lets a row's state follow its address when another row
                // is removed.
                items(vm.recent, key = { it }) { address ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onOpenAddress(address) },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = cardBackground),
                        border = BorderStroke(1.dp, borderColor),
                    ) {
                        // Only start padding is set, because the trailing IconButton already
                        // brings its own touch area on the right.
                        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the address all the width left beside the icon. A
                            // long address is then ellipsized instead of squeezing the delete
                            // button.
                            Text(
                                address,
                                modifier = Modifier.weight(1f),
                                fontSize = 14.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The button sits inside the clickable Card, but its own click handler
                            // takes the tap. Deleting a row therefore does not also open that
                            // mailbox.
                            IconButton(onClick = { vm.removeRecent(address) }) {
                                // Putting the address in the description makes each row's button
                                // distinct. job6 presses a button found by exactly this text.
                                Icon(Icons.Filled.Delete, contentDescription = "删除 $address", tint = danger)
                            }
                        }
                    }
                }
            }
        }
    }
}
