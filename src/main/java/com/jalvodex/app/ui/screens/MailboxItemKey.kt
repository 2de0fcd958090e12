/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.jalvodex.app.ui.screens

import com.jalvodex.app.data.EmailSummary

/** 按下标取出列表项，再交给 key 求出该项的键。 */
class MailboxItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<EmailSummary>,
) : (Int) -> Any? {
    /**
     * An index outside the list fails at the list access, before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
