/*
 * The top app bar every screen uses: a title, a back arrow only when onBack is given, and the
 * screen's own actions at the end.
 */
package com.jalvodex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.jalvodex.app.ui.theme.cardBackground
import com.jalvodex.app.ui.theme.textMain

/**
 * TopAppBar is an experimental Material3 API, so the opt-in is needed to call it. The default
 * empty actions lambda leaves the trailing slot blank for screens that pass none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YMTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The title is held to one line with an ellipsis, so a long title cannot push the actions off
    // the bar. The container uses cardBackground, not the theme's primary colour.
    TopAppBar(
        title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                // The arrow exists only when a callback is given, so a null onBack leaves the
                // navigation slot empty rather than showing a button that does nothing. Its
                // content description is the text the tests use to find and press it.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBackground, titleContentColor = textMain),
    )
}
