package com.jalvodex.app.ui.screens

/**
 * Holds one item and a callback; invoking it calls onSelect with that item.
 */
internal class DomainPickerItemClick(private val onSelect: (String) -> Unit, private val item: String) : () -> Unit {
    override fun invoke() {
        onSelect(item)
    }
}
