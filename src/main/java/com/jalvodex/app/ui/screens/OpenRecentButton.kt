/*
 * Renders an icon button showing a list icon; every tap calls the callback given to the
 * constructor, and the button keeps no state of its own.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class OpenRecentButton(private val onOpenRecent: () -> Unit) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(onClick = onOpenRecent, content = { Icon(Icons.Filled.List, contentDescription = null) })
    }
}
