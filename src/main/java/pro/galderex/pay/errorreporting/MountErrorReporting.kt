/*
 * Installs a process-wide crash handler that tags the Sentry event for errors thrown from React
 * Native's Fabric mounting code, then passes every crash on unchanged. Call install after Sentry
 * has set its own handler, so that Sentry's handler is the previous one and reports inside the
 * tagged scope.
 */
package pro.galderex.pay.errorreporting

import io.sentry.Sentry

// Marks crashes from React Native's mounting layer in Sentry, so they can be told apart.
object MountErrorReporting {
    private const val MOUNTING_PACKAGE = "com.facebook.react.fabric.mounting."
    const val TAG = "mount_error"

    fun install() {
        // Captured before it is replaced, so every crash is handed on; with no handler set, the
        // thread's group handles it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // The mark stays on a scope of its own, so it reaches only this crash's event, which
            // the previous handler (Sentry's, when Sentry is on) reports.
            Sentry.withScope { scope ->
                if (isMountError(error)) scope.setTag(TAG, "true")
                (previous ?: thread.threadGroup).uncaughtException(thread, error)
            }
        }
    }

    /**
     * Walks the error and then each cause in turn, so a RuntimeException whose cause was thrown in
     * MountingManager.updateProps still counts.
     */
    private fun isMountError(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.any { cause ->
            cause.stackTrace.any { it.className.startsWith(MOUNTING_PACKAGE) }
        }
}
