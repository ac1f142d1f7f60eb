/*
 * Robolectric tests of the ApkUpdater and CrashTest native modules, reached by name through the
 * running host as JavaScript reaches them. Each promise-based method goes through call, which
 * waits for the promise to settle and exposes the resolved value or the rejection code. Install
 * permission is switched on the shadow package manager, and started activities are read back from
 * the shadow application.
 */
package pro.galderex.pay

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pro.galderex.pay.apkupdater.ApkUpdaterModule
import pro.galderex.pay.crash.CrashTestModule

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private lateinit var updater: ApkUpdaterModule
    private val packageManager get() = shadowOf(app.packageManager)

    @Before
    fun start() {
        // Starting MainActivity first runs the React host's lifecycle before any module is looked
        // up.
        launch()
        updater = module("ApkUpdater")
    }

    /**
     * A three-byte file in app.cacheDir; the expected content URI in installApk maps it to
     * cache/update.apk.
     */
    private fun apk() = File(app.cacheDir, "update.apk").apply { writeText("abc") }

    @Test
    fun canInstall() {
        for (granted in listOf(true, false)) {
            packageManager.setCanRequestPackageInstalls(granted)
            // The resolved value follows the package manager's canRequestPackageInstalls setting
            // both ways.
            assertEquals(granted, call { updater.canInstall(it) }.value)
        }
    }

    @Test
    fun openInstallPermissionSettings() {
        assertEquals(true, call { updater.openInstallPermissionSettings(it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:pro.galderex.pay", intent.dataString)
        // Only FLAG_ACTIVITY_NEW_TASK is set, which Android needs when an activity is started from
        // a context that is not an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun sha256() {
        val path = apk().path
        val digest = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(digest, call { updater.sha256(path, it) }.value)
        assertEquals(digest, call { updater.sha256("file://$path", it) }.value)
        // A missing file rejects with FILE_NOT_FOUND instead of resolving.
        assertEquals("FILE_NOT_FOUND", call { updater.sha256("$path.missing", it) }.code)
    }

    @Test
    fun installApk() {
        val path = apk().path
        packageManager.setCanRequestPackageInstalls(false)
        // With permission off, even an existing file gives PERMISSION_REQUIRED.
        assertEquals("PERMISSION_REQUIRED", call { updater.installApk(path, it) }.code)

        packageManager.setCanRequestPackageInstalls(true)
        assertEquals(true, call { updater.installApk("file://$path", it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file is handed over through the app's FileProvider as a content URI, not as a file
        // URI.
        assertEquals("content://pro.galderex.pay.fileprovider/cache/update.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets read permission on the URI, along with the new-task flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)

        assertEquals("FILE_NOT_FOUND", call { updater.installApk("$path.missing", it) }.code)
        val outside = File.createTempFile("update", ".apk").apply { deleteOnExit() }
        // An existing file outside app.cacheDir fails with INSTALL_ERROR, not FILE_NOT_FOUND.
        assertEquals("INSTALL_ERROR", call { updater.installApk(outside.path, it) }.code)
    }

    @Test
    fun blockMainThread() {
        val crashTest = module<CrashTestModule>("CrashTest")
        val called = System.nanoTime()
        crashTest.blockMainThread(0.3)
        val returned = System.nanoTime()
        // Returning within 0.2 s shows that the block is posted to the main looper and not run in
        // the caller.
        assertTrue(returned - called < 200_000_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the looper runs the posted block, which holds the thread for the full 0.3 s.
        assertTrue(System.nanoTime() - returned >= 300_000_000)

        crashTest.blockMainThread(-2.0)
        // Durations outside 0 to 60 seconds are clamped, and each clamp is logged under the
        // CrashTest tag.
        crashTest.blockMainThread(75.0)
        assertEquals(
            listOf("blockMainThread(-2.0) clamped to 0.0 s", "blockMainThread(75.0) clamped to 60.0 s"),
            ShadowLog.getLogsForTag("CrashTest").map { it.msg },
        )
    }
}
