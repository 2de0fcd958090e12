/*
 * Shows the service's disclaimer and terms of use as plain scrolling text, with a back arrow.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodex.app.ui.components.YMTopBar
import com.jalvodex.app.ui.theme.textMain

/**
 * Each pair is a heading and its paragraph, drawn in list order. Adding a pair here is all it
 * takes to show a new section, because the column below iterates this list.
 */
private val sections = listOf(
    "服务说明" to "本服务提供临时邮箱，用于接收注册验证、通知等邮件。邮箱与邮件仅作临时保存，可能随时被清理，请勿用于接收重要信息。",
    "使用规范" to "禁止将本服务用于违法违规、诈骗、骚扰、批量注册等用途。任何人知道邮箱地址即可查看其中的邮件，请勿收取隐私或敏感内容。",
    "免责声明" to "本服务按现状提供，不保证邮件一定送达、及时或完整。因使用本服务产生的任何损失与纠纷，由使用者自行承担。",
    "协议变更" to "我们可能随时调整服务与本协议，继续使用即视为同意调整后的内容。",
)

/**
 * The screen keeps no state of its own apart from the remembered scroll position. Because onBack
 * is non-null here, YMTopBar always shows the back arrow.
 */
@Composable
fun DisclaimerScreen(onBack: () -> Unit) {
    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
    // below the bar. The later 16 dp padding sits inside the scrolled content, so it scrolls along
    // with the text.
    Scaffold(
        topBar = { YMTopBar(title = "免责声明与使用协议", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Destructuring each pair gives title and body. The column's 8 dp spacing applies
            // equally between a heading and its body and between one section and the next.
            sections.forEach { (title, body) ->
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textMain)
                Text(body, fontSize = 14.sp, lineHeight = 22.sp, color = textMain)
            }
        }
    }
}
