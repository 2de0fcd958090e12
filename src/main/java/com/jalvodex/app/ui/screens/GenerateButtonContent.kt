/*
 * Fills a row slot, such as a button's content, according to the view model's creating flag. While
 * the flag is true, only a small white spinner is drawn. Otherwise it draws an email icon, an 8dp
 * gap and a label.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodex.app.ui.MainViewModel

internal class GenerateButtonContent(private val vm: MainViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The flag is read on each composition, and the two branches are exclusive, so the spinner
        // and the icon with its label never appear together.
        if (vm.creating) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Email, null)
            Spacer(Modifier.size(8.dp))
            Text("立即生成邮箱", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
