package pro.galderex.pay.apkupdater

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class ApkUpdaterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    /**
     * True when the app can currently launch the package installer (unknown-sources allowed).
     * Always true below API 26, where the permission does not exist.
     */
    @ReactMethod
    fun canInstall(promise: Promise) {
        try {
            // canRequestPackageInstalls exists only from API 26.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            promise.resolve(ok)
        } catch (e: Exception) {
            promise.reject("CAN_INSTALL_ERROR", e.message ?: "Failed to query install permission", e)
        }
    }

    /**
     * Open the system "install unknown apps" screen for this package so the user can grant the
     * "allow from this source" toggle. No-op below API 26 (nothing to enable).
     */
    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${reactContext.packageName}"),
                ).apply {
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(intent)
            }
            // Also resolves true below API 26, where no screen is opened.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(
                "OPEN_SETTINGS_ERROR",
                e.message ?: "Failed to open install-permission settings",
                e,
            )
        }
    }

    /**
     * Lowercase hex SHA-256 of the (local) file at [localPath], computed on a background thread.
     */
    @ReactMethod
    fun sha256(localPath: String, promise: Promise) {
        // Hashing runs on a new thread per call so large files do not block the calling thread;
        // the promise is settled from that thread.
        Thread {
            try {
                val file = File(localPath.removePrefix("file://"))
                if (!file.exists()) {
                    promise.reject("FILE_NOT_FOUND", "APK not found at $localPath")
                    return@Thread
                }
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; an empty file yields the SHA-256 of
                        // empty input.
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits (0xAB gives "ab"), so the 32-byte
                // digest gives 64 characters.
                promise.resolve(digest.digest().joinToString("") { "%02x".format(it) })
            } catch (e: Exception) {
                promise.reject("SHA256_ERROR", e.message ?: "Failed to hash the APK", e)
            }
        }.start()
    }

    /**
     * Hand the downloaded APK to the system package installer through a FileProvider content URI.
     * Resolves true once the installer is launched, not once the package is installed.
     */
    @ReactMethod
    fun installApk(localPath: String, promise: Promise) {
        try {
            val file = File(localPath.removePrefix("file://"))
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "APK not found at $localPath")
                return
            }
            // Checked before building the URI so the caller gets PERMISSION_REQUIRED rather than a
            // generic INSTALL_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !reactContext.packageManager.canRequestPackageInstalls()
            ) {
                promise.reject("PERMISSION_REQUIRED", "Install permission not granted; call openInstallPermissionSettings first.")
                return
            }

            // Must match the FileProvider authority declared for this package; getUriForFile
            // throws for files outside its configured paths, which ends in INSTALL_ERROR.
            val authority = "${reactContext.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(reactContext, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK is required
                // when starting from a non-activity context.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                )
            }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INSTALL_ERROR", e.message ?: "Failed to launch the installer", e)
        }
    }

    companion object {
        const val NAME = "ApkUpdater"
    }
}
