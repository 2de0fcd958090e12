package com.jalvodex.app.ui.screens

/**
 * An item mapper that ignores its argument and always returns null.
 */
object NullItemLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
