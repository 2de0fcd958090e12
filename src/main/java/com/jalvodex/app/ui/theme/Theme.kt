/*
 * The app's light colour set and YMTheme, which hands it to Material3. The screens also import the
 * colours directly for cards, borders, muted text and the unread mark.
 */
package com.jalvodex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val primary = Color(0xFF2563EB)
val cardBackground = Color(0xFFFFFFFF)
val softBackground = Color(0xFFF1F5F9)
val borderColor = Color(0xFFE2E8F0)
val textGray = Color(0xFF64748B)
val textMain = Color(0xFF0F172A)
val unreadBackground = Color(0xFFEFF6FF)
val danger = Color(0xFFDC2626)

private val colors = lightColorScheme(
    primary = primary,
    primaryContainer = Color(0xFFDBEAFE),
    background = Color(0xFFF8FAFC),
    surface = cardBackground,
    onSurface = textMain,
    onBackground = textMain,
    error = danger,
)

@Composable
fun YMTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
