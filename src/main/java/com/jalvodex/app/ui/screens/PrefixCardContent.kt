/*
 * Renders the form for creating a mailbox from three pieces of state the caller owns and shares:
 * the prefix text, the chosen domain and whether the domain menu is open. Typing and the
 * random-length buttons only write the prefix state. The two submit buttons read that state and
 * hand it to submit. The view model is only read for its loading flags and domain list, apart from
 * the retry call to loadDomains(true), so it drives which placeholder, spinner and enabled state
 * appear on each recomposition.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvodex.app.ui.MainViewModel
import com.jalvodex.app.ui.theme.borderColor
import com.jalvodex.app.ui.theme.textGray
import com.jalvodex.app.ui.theme.textMain

// Content of the card on the create screen: prefix input, domain picker, quick generators and submit buttons.
@Composable
internal fun ColumnScope.PrefixCardContent(
    prefixState: MutableState<String>,
    vm: MainViewModel,
    submit: (String) -> Unit,
    domainMenu: MutableState<Boolean>,
    domainState: MutableState<String>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("创建新邮箱", style = MaterialTheme.typography.titleMedium)
            // Reading through the delegate inside composition makes this block recompose whenever
            // prefixState changes, whether from typing or from a quick-generate button.
            val prefix by prefixState
            OutlinedTextField(
                value = prefix,
                onValueChange = { prefixState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱前缀（可选）") },
                placeholder = { Text("不填则自动生成") },
                supportingText = { Text("留空自动生成；也支持手工输入") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
            // domain is only read here, never written; the box below just sets domainMenu to true,
            // and nothing in this function sets it back to false.
            val domain by domainState
            Text("邮箱后缀（接口实时获取）", color = textGray, fontSize = 12.sp)
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                    .clickable { domainMenu.value = true }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        domain.ifBlank {
                            // The placeholder depends on the loading flag only while domain is
                            // blank; for example, a blank domain with domainsLoading true shows
                            // the loading text, and once loading ends it shows the pick-a-suffix
                            // prompt instead.
                            if (vm.domainsLoading) "加载域名中..." else "选择邮箱后缀"
                        },
                        modifier = Modifier.weight(1f),
                        color = if (domain.isNotBlank()) textMain else textGray,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The spinner takes the arrow's place while loading, so the trailing slot
                    // always holds exactly one of the two.
                    if (vm.domainsLoading) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Filled.ArrowDropDown, null, tint = textGray)
                    }
                }
            }
            // Retry appears only when loading has finished with an empty list, so it never shows
            // while a load is still in progress.
            if (vm.domains.isEmpty() && !vm.domainsLoading) {
                TextButton(onClick = { vm.loadDomains(true) }) { Text("重试加载域名") }
            }
            Text("快速生成", color = textGray, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each length gets an equal-weight button, so the three share the row width
                // evenly; a click overwrites any typed prefix with randomPrefix(len).
                listOf(8, 10, 12).forEach { len ->
                    OutlinedButton(
                        onClick = { prefixState.value = randomPrefix(len) },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("随机$len 位", fontSize = 13.sp) }
                }
            }
            // Submitting passes the prefix as it stands, which may be empty because the field is
            // optional; the button stays disabled until a non-blank domain is chosen and while
            // vm.creating is true, which blocks repeat taps during a create.
            Button(
                onClick = { submit(prefixState.value) },
                enabled = !vm.creating && domain.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) {
                // While creating, the label swaps to a spinner tinted onPrimary so it stays
                // visible against the filled button background.
                if (vm.creating) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("正在创建...")
                } else {
                    Icon(Icons.Filled.Add, null)
                    Spacer(Modifier.width(6.dp))
                    Text("创建邮箱", fontWeight = FontWeight.SemiBold)
                }
            }
            // The prefix state is written before submit reads it back, so submit receives the new
            // 10-length prefix; the same enabled rule as the main button applies.
            OutlinedButton(
                onClick = { prefixState.value = randomPrefix(10); submit(prefixState.value) },
                enabled = !vm.creating && domain.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
            ) { Text("随机 10 位前缀立即创建") }
        }
}
