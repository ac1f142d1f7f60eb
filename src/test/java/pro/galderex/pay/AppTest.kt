/*
 * Robolectric tests of the app's start-up: the React packages the host gets, its developer and
 * new-architecture settings, the main screen and its native modules, back-button handling across
 * Android versions, and the Sentry setup with its mount-error tag. Sentry stays off unless a DSN
 * is in the app's manifest metadata, so tests that need it set one and rerun onCreate.
 */
package pro.galderex.pay

import android.os.Build
import android.util.Log
import com.criticalmountcrash.CriticalMountCrashPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.reactnativeandroidpatchcrashcommands.AndroidPatchCrashCommandsPackage
import com.reactnativemonkeypatchforcesmountview.MonkeyPatchForcesMountViewPackage
import com.reactnativestructurederrormarker.StructuredErrorMarkerPackage
import expo.modules.ReactActivityDelegateWrapper
import io.sentry.Sentry
import io.sentry.SentryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import pro.galderex.pay.errorreporting.MountErrorReporting
import registry.StartupRegistry

@RunWith(RobolectricTestRunner::class)
class AppTest {
    // Sentry keeps the settings it read at the first start of the process.
    private fun forgetSentrySettings() =
        ReflectionHelpers.callStaticMethod<Unit>(Class.forName("io.sentry.android.core.ContextUtils"), "resetInstance")

    /**
     * Runs after every test, so a Sentry instance started by restartWithSentry does not carry over
     * into the next test's start.
     */
    @After
    fun closeSentry() {
        Sentry.close()
        forgetSentrySettings()
    }

    /** Sets the io.sentry.dsn setting to a local address and runs the app's onCreate again. */
    private fun restartWithSentry() {
        // Writes the DSN into the app's own package metadata, where Sentry's Android SDK reads it
        // at init.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("io.sentry.dsn", "http://key@127.0.0.1:9/1")
        // Without this, the settings cached at the first start would hide the new DSN.
        forgetSentrySettings()
        app.onCreate()
    }

    @Test
    fun appStart() {
        // The first start, with no DSN, must log nothing at error level.
        assertTrue(ShadowLog.getLogs().none { it.type >= Log.ERROR })
        val host = app.reactNativeHost
        // Exactly these four packages in this order, with nothing autolinked.
        assertEquals(
            listOf(
                MonkeyPatchForcesMountViewPackage::class, CriticalMountCrashPackage::class,
                AndroidPatchCrashCommandsPackage::class, StructuredErrorMarkerPackage::class,
            ),
            host.getPackages().map { it::class },
        )
        assertFalse(host.getUseDeveloperSupport())
        assertEquals(".expo/.virtual-metro-entry", host.getJSMainModuleName())
        // DefaultNewArchitectureEntryPoint.load checks that SoLoader.init ran first, so a true
        // flag also shows that start-up called the two in that order.
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        assertFalse(Sentry.isEnabled())

        val handler = StartupRegistry.handler
        restartWithSentry()
        // A second onCreate registers a fresh StartupHandler instead of keeping the first one.
        assertNotSame(handler, StartupRegistry.handler)
        assertTrue(Sentry.isEnabled())
        // The app's Sentry options carry a fixed wl_shortcode tag.
        assertEquals("zka", Sentry.getCurrentScopes().options.tags["wl_shortcode"])
    }

    @Test
    fun mainScreen() {
        val activity = launch().get()
        val context = app.reactHost.currentReactContext
        // Each lookup fails the test with a NullPointerException if a module is missing.
        val modules = listOf("ApkUpdater", "CrashTest", "NfcCard").map { context.getNativeModule(it)!!.getName() }
        val delegate = activity.reactActivityDelegate
        assertTrue(delegate is ReactActivityDelegateWrapper)
        assertEquals("main", delegate.getMainComponentName())
        // Set by the context's onHostResume, which the activity delegate calls from onResume.
        assertSame(activity, context.currentActivity)
        println("MainActivity resumed, main component '${delegate.getMainComponentName()}', native modules up: $modules")
    }

    @Test
    fun backPress() {
        val activity = launch().get()
        // At the API level these tests run at by default, a back press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // At API 30 the test expects the task root to move its task to the back instead of
        // finishing.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            // Clears the finishing flag left by the first press, so the next assertions see only
            // the second press.
            shadowOf(activity).resetIsFinishing()
            activity.onBackPressed()
            assertTrue(shadowOf(activity).isTaskMovedToBack)
            assertFalse(activity.isFinishing)

            val notRoot = launch().get()
            // An activity that is not the task root still finishes at API 30.
            shadowOf(notRoot).setIsTaskRoot(false)
            notRoot.onBackPressed()
            assertTrue(notRoot.isFinishing)
        } finally {
            // Restores the API level the other tests run at.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun mountErrorReporting() {
        val handedOn = mutableListOf<Throwable>()
        // Installed before the restart, so it becomes the previous handler that each crash is
        // handed on to.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
        restartWithSentry()
        val events = mutableListOf<SentryEvent>()
        // Returning null drops each event after it is recorded, so nothing is sent.
        Sentry.getCurrentScopes().options.setBeforeSend { event, _ -> null.also { events += event } }

        val mounting = StackTraceElement("com.facebook.react.fabric.mounting.MountingManager", "updateProps", null, 1)
        // The mounting frame is only on the cause, so the tag depends on walking the cause chain.
        val mountError = RuntimeException("update failed", IllegalStateException().apply { stackTrace = arrayOf(mounting) })
        val otherError = IllegalStateException("elsewhere")
        for (error in listOf(mountError, otherError)) {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        }
        assertEquals(listOf(mountError, otherError), handedOn)
        // Only the mount error's event gets the tag, and the other gets none, so the tag does not
        // leak from one crash's scope to the next.
        assertEquals(listOf("true", null), events.map { it.getTag(MountErrorReporting.TAG) })
    }
}
