package com.jalvodex.app.ui.screens

/**
 * Turns an index into the key of the item at that index; out-of-range indexes throw.
 */
class ItemKeySelector(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
