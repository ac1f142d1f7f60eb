/*
 * Exposes one bridge method that queues a sleep on the main looper, capped at MAX_BLOCK_SECONDS,
 * so the UI thread stays stuck for that long.
 */
package pro.galderex.pay.crash

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Diagnostic bridge that blocks the main thread for a given number of seconds.
class CrashTestModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun blockMainThread(seconds: Double) {
        // Clamp the requested duration to [0, MAX_BLOCK_SECONDS] seconds.
        val clampedSeconds = seconds.coerceIn(0.0, MAX_BLOCK_SECONDS)
        if (clampedSeconds != seconds) {
            Log.w("CrashTest", "blockMainThread($seconds) clamped to $clampedSeconds s")
        }
        // The sleep is posted rather than run inline, so the bridge call returns at once. For
        // example, 2.5 becomes a 2500 ms sleep on the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                Thread.sleep((clampedSeconds * 1000).toLong())
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt()
            }
        }
    }

    companion object {
        const val NAME = "CrashTest"
        private const val MAX_BLOCK_SECONDS = 60.0
    }
}
