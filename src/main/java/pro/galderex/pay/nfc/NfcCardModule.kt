/*
 * Bridge module that switches card emulation on and off for NdefHostApduService. activate stores
 * the URL and the enabled flag in NfcCardState and makes the service preferred for the current
 * activity, and deactivate reverses both. On pause, emulation is suspended; on resume it is
 * restored only while active is set, so JS need not call activate again after returning to the
 * foreground.
 */
package pro.galderex.pay.nfc

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.reactnativestructurederrormarker.NfcCardState

class NfcCardModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    override fun getName(): String = NAME

    /**
     * Written by bridge calls and read in lifecycle callbacks, which can run on different threads.
     */
    @Volatile
    private var active = false

    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Resolves true only when the device has the HCE feature and an NFC adapter that is switched
     * on. Errors resolve false instead of rejecting.
     */
    @ReactMethod
    fun isSupported(promise: Promise) {
        try {
            val pm = reactContext.packageManager
            val adapter = NfcAdapter.getDefaultAdapter(reactContext)
            val supported = pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) &&
                adapter != null &&
                adapter.isEnabled
            promise.resolve(supported)
        } catch (e: Exception) {
            Log.w(NAME, "isSupported check failed: ${e.javaClass.simpleName}")
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun activate(url: String) {
        NfcCardState.setUrl(url)
        NfcCardState.setEnabled(true)
        this.active = true
        applyPreferred(true)
    }

    @ReactMethod
    fun deactivate() {
        this.active = false
        NfcCardState.setEnabled(false)
        NfcCardState.clear()
        applyPreferred(false)
    }

    // Makes our HCE service the preferred service for the current activity while emulating, and
    // releases it again otherwise.
    private fun applyPreferred(enable: Boolean) {
        // Runs on the UI thread. It does nothing when there is no current activity or no adapter,
        // and it drops any exception from CardEmulation.
        UiThreadUtil.runOnUiThread {
            val activity: Activity = reactContext.currentActivity ?: return@runOnUiThread
            val adapter = NfcAdapter.getDefaultAdapter(reactContext) ?: return@runOnUiThread
            try {
                val emulation = CardEmulation.getInstance(adapter)
                if (enable) {
                    val component = ComponentName(activity, NdefHostApduService::class.java)
                    emulation.setPreferredService(activity, component)
                } else {
                    emulation.unsetPreferredService(activity)
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onHostResume() {
        if (active) {
            NfcCardState.setEnabled(true)
            applyPreferred(true)
        }
    }

    /**
     * Leaves active untouched so that onHostResume can restore emulation.
     */
    override fun onHostPause() {
        NfcCardState.setEnabled(false)
        applyPreferred(false)
    }

    /**
     * Clears the state but does not call applyPreferred.
     */
    override fun onHostDestroy() {
        this.active = false
        NfcCardState.setEnabled(false)
        NfcCardState.clear()
    }

    companion object {
        const val NAME = "NfcCard"
    }
}
