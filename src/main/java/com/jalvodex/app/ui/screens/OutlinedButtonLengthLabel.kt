/*
 * Renders a small 12sp text label for a row slot: the given length followed by a fixed text
 * suffix.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OutlinedButtonLengthLabel(private val length: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("${length}位随机", fontSize = 12.sp)
    }
}
