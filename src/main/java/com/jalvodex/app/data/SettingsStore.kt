/*
 * Keeps the app's own settings in SharedPreferences: the recently used mailbox addresses, newest
 * first and without duplicates, and a device id made once and kept for usage reports.
 */
package com.jalvodex.app.data

import android.content.Context
import java.util.UUID

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Made on first use and kept, so every usage report from this install carries the same id. */
    val deviceId: String by lazy {
        prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    /** Stored one address a line, newest first. */
    fun recentAddresses(): List<String> =
        prefs.getString(KEY_RECENT, "").orEmpty().lines().filter { it.isNotBlank() }

    /** Moves an address already in the list to the front instead of adding it twice. */
    fun addRecent(address: String) = saveRecent(listOf(address) + (recentAddresses() - address))

    fun removeRecent(address: String) = saveRecent(recentAddresses() - address)

    fun clearRecent() = saveRecent(emptyList())

    private fun saveRecent(addresses: List<String>) {
        prefs.edit().putString(KEY_RECENT, addresses.joinToString("\n")).apply()
    }

    private companion object {
        const val KEY_RECENT = "recent_addresses"
        const val KEY_DEVICE_ID = "device_id"
    }
}
