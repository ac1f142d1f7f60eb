/*
 * Keeps the served URL and the on/off flag apart, so switching emulation off and on again restores
 * the same URL.
 */
package com.reactnativestructurederrormarker

// Shared by NfcCardModule and NdefHostApduService. Written by bridge calls and lifecycle callbacks
// and read by the service, on different threads.
object NfcCardState {
    @Volatile
    private var url = ""

    @Volatile
    private var enabled = false

    fun setUrl(url: String) {
        this.url = url
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Leaves the flag alone, so currentUrl stays empty until setUrl runs again.
     */
    fun clear() {
        url = ""
    }

    /** The URL to serve; empty while emulation is off, so the service serves an empty message. */
    fun currentUrl(): String = if (enabled) url else ""
}
