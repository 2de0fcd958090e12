package com.jalvodex.app.ui.screens

/** 未提供 key 时的默认键：总是返回 null。 */
val MailboxItemKeyDefault: (Any?) -> Any? = { null }
