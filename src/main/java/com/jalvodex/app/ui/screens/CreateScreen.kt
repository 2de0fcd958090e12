/*
 * Builds the mailbox-creation screen from three parts: a card for choosing a prefix and domain and
 * creating a new mailbox, a card for opening an existing address, and a footer. Screen state lives
 * in local Compose state, while domains, loading flags and messages come from the view model,
 * which the screen asks to load domains on first composition. Input goes through a local submit
 * lambda that checks the prefix before the view model creates the mailbox. Navigation happens only
 * through the callbacks passed in. Validation errors and view-model messages both appear through
 * one snackbar.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalvodex.app.BuildConfig
import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.components.YMTopBar
import com.jalvodex.app.ui.theme.borderColor
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.primary
import com.jalvodex.app.ui.theme.softBackground
import com.jalvodex.app.ui.theme.textGray
import com.jalvodex.app.ui.theme.textMain
import java.security.SecureRandom

/**
 * Anchored match of 1 to 64 characters, each a letter, digit, dot, underscore or hyphen. "a.b_c-1"
 * passes, while "a b" and any 65-character string fail.
 */
private val prefixPattern = Regex("^[A-Za-z0-9._-]{1,64}$")

/**
 * Draws each character on its own, uniformly from 36 lowercase letters and digits. Any result with
 * a length from 1 to 64 therefore also satisfies prefixPattern. A length of 0 returns an empty
 * string.
 */
internal fun randomPrefix(length: Int): String {
    val random = SecureRandom()
    val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    // The capacity hint equals the final length, so the builder never needs to grow.
    return buildString(length) {
        repeat(length) {
            append(alphabet[random.nextInt(alphabet.length)])
        }
    }
}

@Composable
fun CreateScreen(
    vm: MainViewModel,
    onCreated: () -> Unit,
    onOpenMailbox: (String) -> Unit,
    onOpenRecent: () -> Unit,
    onOpenDisclaimer: () -> Unit
) {
    val snackbar = remember { SnackbarHostState() }
    // Saveable state keeps the typed or generated prefix across configuration changes. The
    // initializer runs only when no saved value exists, so rotating the device does not replace
    // the prefix with a new random one.
    val prefixState = rememberSaveable { mutableStateOf(randomPrefix(10)) }
    val domainState = rememberSaveable { mutableStateOf("") }
    var selectedDomain by domainState
    // Unlike the saveable fields around it, this uses plain remember, so the picker dialog is
    // closed again after the activity is recreated.
    val domainMenuState = remember { mutableStateOf(false) }
    var domainMenuOpen by domainMenuState
    val existingEmailState = rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition. The forced reload comes only from the dialog's refresh action.
    LaunchedEffect(Unit) { vm.loadDomains() }
    // Keep the selected domain valid whenever the domain list changes
    LaunchedEffect(vm.domains) {
        // Example: with "b.com" selected and the list reloaded as ["a.com", "c.com"], the
        // selection moves to "a.com". If the list comes back empty, the selection becomes an empty
        // string, which submit later rejects.
        if (selectedDomain.isBlank() || selectedDomain !in vm.domains) {
            selectedDomain = vm.domains.firstOrNull().orEmpty()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so consumeMessage runs only after
    // that. If a new message arrives first, the effect restarts with the new key and the earlier
    // coroutine is cancelled before it consumes anything.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    val submit: (String) -> Unit = { rawPrefix ->
        val cleanPrefix = rawPrefix.substringBefore('@').trim()
        when {
            // Checked before the pattern, so an empty or whitespace-only entry gets its own
            // message instead of the character-set one.
            cleanPrefix.isEmpty() -> vm.showMessage("请输入邮箱前缀")
            !prefixPattern.matches(cleanPrefix) -> vm.showMessage("前缀只能包含字母、数字、点、下划线和短横线")
            // Blank when the domain list is empty or not yet loaded. createMailbox is called only
            // when both prefix and domain pass, and onCreated runs from its completion callback.
            selectedDomain.isBlank() -> vm.showMessage("请先选择邮箱后缀")
            else -> vm.createMailbox(cleanPrefix, selectedDomain) { onCreated() }
        }
    }

    Scaffold(
        topBar = {
            YMTopBar(
                "云梦无限邮箱系统",
                actions = {
                    IconButton(onClick = onOpenRecent) {
                        Icon(
                            imageVector = Icons.Filled.List,
                            contentDescription = null,
                            tint = primary
                        )
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                border = BorderStroke(1.dp, borderColor)
            ) {
                // The card content holds no state of its own. It reads and writes this screen's
                // prefix, domain and menu states, and hands the prefix to submit.
                PrefixCardContent(
                    prefixState = prefixState,
                    vm = vm,
                    submit = submit,
                    domainMenu = domainMenuState,
                    domainState = domainState
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                border = BorderStroke(1.dp, borderColor)
            ) {
                // The typed address goes to onOpenMailbox once it holds an '@'. Neither submit nor
                // prefixPattern is involved on this path.
                ExistingCardContent(existingEmailState, onOpenMailbox, vm)(this)
            }

            DisclaimerFooter(onOpenDisclaimer)
        }
    }

    // Composed outside the Scaffold, so the dialog sits above the whole screen. Picking a domain
    // sets the selection and closes the dialog. Refresh forces a domain reload and leaves the
    // dialog open.
    if (domainMenuOpen) {
        DomainPickerDialog(
            domains = vm.domains,
            selectedDomain = selectedDomain,
            loading = vm.domainsLoading,
            onDismiss = { domainMenuOpen = false },
            onSelectDomain = {
                selectedDomain = it
                domainMenuOpen = false
            },
            onRefresh = { vm.loadDomains(true) }
        )
    }
}

/**
 * Wraps the picker content in a rounded Surface inside a Dialog. A tap outside or a back press
 * calls onDismiss, the same callback the content's own close action receives.
 */
@Composable
private fun DomainPickerDialog(
    domains: List<String>,
    selectedDomain: String,
    loading: Boolean,
    onDismiss: () -> Unit,
    onSelectDomain: (String) -> Unit,
    onRefresh: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = cardBackground
        ) {
            DomainPickerContent(
                domains = domains,
                loading = loading,
                selectedDomain = selectedDomain,
                onSelectDomain = onSelectDomain,
                onDismiss = onDismiss,
                onRefresh = onRefresh
            )
        }
    }
}

/**
 * The picker's body: a title with a refresh action, a spinner while loading, one DomainOption per
 * domain, a line when the list is empty, and a close button.
 */
@Composable
private fun DomainPickerContent(
    domains: List<String>,
    loading: Boolean,
    selectedDomain: String,
    onSelectDomain: (String) -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("选择邮箱后缀", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = onRefresh, enabled = !loading) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新域名", tint = primary)
            }
        }
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally),
                strokeWidth = 2.dp
            )
            domains.isEmpty() -> Text("暂无可用域名", color = textGray, fontSize = 14.sp)
        }
        Column(
            modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            domains.forEach { domain ->
                DomainOption(domain, domain == selectedDomain, DomainPickerItemClick(onSelectDomain, domain))
            }
        }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
    }
}

/**
 * Renders one row of the domain list. When selected is true, the row changes its background, icon
 * colour, text colour and weight, and adds a trailing check mark.
 */
@Composable
internal fun DomainOption(
    domain: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before background and clickable, so both the fill and the click ripple follow
    // the rounded corners. Padding comes last, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else softBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Email,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) primary else textGray
        )
        Spacer(Modifier.width(10.dp))
        // The weight takes up the leftover width. This keeps the check icon at the right edge and
        // makes long domains end in an ellipsis on a single line.
        Text(
            text = domain,
            modifier = Modifier.weight(1f),
            color = if (selected) primary else textMain,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "已选择",
                modifier = Modifier.size(18.dp),
                tint = primary
            )
        }
    }
}

/**
 * Centres a consent line, whose agreement title can be tapped, above two static information lines.
 */
@Composable
private fun DisclaimerFooter(onOpenDisclaimer: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the second text is clickable, and tapping it calls onOpenDisclaimer.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "使用本站或 APP 即代表同意",
                color = textGray,
                fontSize = 11.sp
            )
            Text(
                text = "《免责声明与使用协议》",
                modifier = Modifier.clickable(onClick = onOpenDisclaimer),
                color = primary,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "TG 官方频道: @example_channel",
            color = textGray,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "APP 版本 v${BuildConfig.VERSION_NAME}",
            color = textGray,
            fontSize = 11.sp
        )
    }
}
