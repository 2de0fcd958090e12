/*
 * Builds a card body where the user types the address of an existing mailbox and opens it. The
 * text field reads and writes the existingAddress state passed in, so the typed value is owned by
 * the caller rather than by this class. Pressing the button checks the current value through
 * openMailboxIfValid. That method either passes the trimmed address to onOpenMailbox or sends a
 * message through the view model.
 */
package com.jalvodex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvodex.app.ui.MainViewModel

internal class ExistingCardContent(private val existingAddress: MutableState<String>, private val onOpenMailbox: (String) -> Unit, private val vm: MainViewModel) {
    /** 输入去空格后含 '@' 才打开，否则提示输入完整地址 */
    private fun openMailboxIfValid(onOpen: (String) -> Unit, viewModel: MainViewModel, state: MutableState<String>) {
        val raw = state.value.trim()
        if (!raw.contains('@')) {
            viewModel.showMessage("请输入完整邮箱地址")
        } else onOpen(raw)
    }

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("打开已有邮箱", style = MaterialTheme.typography.titleSmall)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = existingAddress.value,
                    onValueChange = { existingAddress.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("邮箱地址") },
                    singleLine = true
                )
                Button(
                    onClick = { openMailboxIfValid(onOpenMailbox, vm, existingAddress) },
                    modifier = Modifier.height(52.dp),
                    content = { Text("打开") }
                )
            }
        }
    }
}
