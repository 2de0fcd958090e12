/*
 * Compose state for a temporary-mailbox client: the domain list, the current mailbox and its
 * emails, an opened email, recent addresses, a one-shot message, an announcement and an update
 * offer. Each action launches a coroutine in viewModelScope, calls ApiClient against baseUrl
 * inside runCatching, and writes either the result or the error text back to state. Opening or
 * creating a mailbox clears the list, records the address through SettingsStore and then calls
 * refreshEmails. Opening or deleting an email refreshes the list quietly. Init reports usage and
 * fetches the announcement and update info.
 */
package com.jalvodex.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodex.app.BuildConfig
import com.jalvodex.app.data.Announcement
import com.jalvodex.app.data.ApiClient
import com.jalvodex.app.data.AppVersionInfo
import com.jalvodex.app.data.EmailDetail
import com.jalvodex.app.data.EmailSummary
import com.jalvodex.app.data.SettingsStore
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = SettingsStore(app)
    /** The backend's address; the system property jalvodex.baseUrl points a run at another one. */
    val baseUrl = System.getProperty("jalvodex.baseUrl") ?: "https://mail-api.example"

    var domains by mutableStateOf<List<String>>(emptyList())
        private set
    var domainsLoading by mutableStateOf(false)
        private set
    var creating by mutableStateOf(false)
        private set

    var mailbox by mutableStateOf("")
        private set
    var emails by mutableStateOf<List<EmailSummary>>(emptyList())
        private set
    var emailsLoading by mutableStateOf(false)
        private set
    var detail by mutableStateOf<EmailDetail?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * Read from settings once at construction; every later add or remove reads it again, so this
     * state follows the store.
     */
    var recent by mutableStateOf(settings.recentAddresses())
        private set
    var announcement by mutableStateOf<Announcement?>(null)
        private set
    var appUpdate by mutableStateOf<AppVersionInfo?>(null)
        private set

    init {
        track("app_open")
        loadAnnouncement()
        checkAppUpdate()
    }

    fun track(event: String) {
        // Failures are swallowed by runCatching, so usage reporting never sets message or cancels
        // the caller.
        viewModelScope.launch { runCatching { ApiClient.reportUsage(baseUrl, event, settings.deviceId) } }
    }

    fun loadAnnouncement() {
        viewModelScope.launch {
            runCatching { ApiClient.fetchAnnouncement(baseUrl) }.onSuccess {
                // A null response, a disabled one or one with neither content nor buttons leaves
                // the current announcement in place.
                if (it?.enabled == true && (it.content.isNotBlank() || it.buttons.isNotEmpty())) announcement = it
            }
        }
    }

    fun dismissAnnouncement() { announcement = null }

    fun checkAppUpdate() {
        viewModelScope.launch {
            runCatching { ApiClient.fetchAppVersion(baseUrl) }.onSuccess {
                // Only offer versions newer than this build
                if (it?.enabled == true && it.versionCode > BuildConfig.VERSION_CODE && it.downloadUrl.isNotBlank()) appUpdate = it
            }
        }
    }

    fun dismissAppUpdate() { appUpdate = null }

    fun consumeMessage() { message = null }

    fun showMessage(text: String) { message = text }

    fun loadDomains(force: Boolean = false) {
        // Skips while a request is in flight, and skips once domains are loaded unless force is
        // set: after a success, loadDomains() returns at once while loadDomains(true) fetches
        // again.
        if (domainsLoading || (!force && domains.isNotEmpty())) return
        domainsLoading = true
        viewModelScope.launch {
            runCatching { ApiClient.fetchDomains(baseUrl) }
                .onSuccess { domains = it }
                .onFailure { message = it.message ?: "域名加载失败" }
            // Cleared after either outcome, so a failed load can be retried.
            domainsLoading = false
        }
    }

    fun createMailbox(prefix: String, domain: String, onSuccess: (String) -> Unit) {
        // The creating flag stops duplicate submissions; a blank prefix or domain returns without
        // any message.
        if (creating || prefix.isBlank() || domain.isBlank()) return
        creating = true
        viewModelScope.launch {
            runCatching { ApiClient.createMailbox(baseUrl, prefix, domain) }
                .onSuccess { address ->
                    mailbox = address
                    emails = emptyList()
                    settings.addRecent(address)
                    recent = settings.recentAddresses()
                    track("mailbox_create")
                    onSuccess(address)
                    // The caller's onSuccess has already run by this point, before the first email
                    // fetch starts.
                    refreshEmails(true)
                }
                .onFailure { message = it.message ?: "创建邮箱失败" }
            creating = false
        }
    }

    fun openMailbox(address: String) {
        mailbox = address
        emails = emptyList()
        settings.addRecent(address)
        recent = settings.recentAddresses()
        track("mailbox_open")
        refreshEmails(true)
    }

    fun refreshEmails(showLoading: Boolean = false) {
        // The address is captured at call time; an answer that returns after mailbox has changed
        // is dropped, so it neither shows under the new address nor clears its spinner.
        val address = mailbox
        if (address.isBlank()) return
        if (showLoading) emailsLoading = true
        viewModelScope.launch {
            val result = runCatching { ApiClient.fetchEmails(baseUrl, address) }
            if (address != mailbox) return@launch
            result
                .onSuccess { emails = it }
                .onFailure { if (showLoading) message = it.message ?: "邮件加载失败" }
            emailsLoading = false
        }
    }

    fun openEmail(id: String) {
        detailLoading = true
        // Clearing detail first keeps the previous email off screen while the new one loads.
        detail = null
        viewModelScope.launch {
            runCatching { ApiClient.fetchEmail(baseUrl, id) }
                .onSuccess {
                    detail = it
                    track("email_open")
                    // Refreshes the list without a spinner or error message.
                    refreshEmails(false)
                }
                .onFailure { message = it.message ?: "邮件加载失败" }
            detailLoading = false
        }
    }

    fun closeDetail() { detail = null }

    fun deleteEmail(id: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // On success, onDone runs before the quiet list refresh starts.
            runCatching { ApiClient.deleteEmail(baseUrl, id) }
                .onSuccess { message = "邮件已删除"; onDone(); refreshEmails(false) }
                .onFailure { message = it.message ?: "删除失败" }
        }
    }

    fun clearMailbox(onDone: () -> Unit) {
        viewModelScope.launch {
            // On success the list is emptied locally rather than fetched again.
            runCatching { ApiClient.clearMailbox(baseUrl, mailbox) }
                .onSuccess { emails = emptyList(); message = "邮箱已清空"; onDone() }
                .onFailure { message = it.message ?: "清空失败" }
        }
    }

    /**
     * Sets recent to empty directly instead of reading it back from the store.
     */
    fun clearRecent() { settings.clearRecent(); recent = emptyList(); message = "已清空最近使用记录" }

    fun removeRecent(address: String) { settings.removeRecent(address); recent = settings.recentAddresses() }
}
