package com.jalvodex.app.ui.screens

/**
 * Turns an index into the content type of the item at that index.
 */
class ItemContentTypeSelector(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
