/*
 * Builds the React Native host for the app and runs process-wide startup. The host adds four extra
 * packages to the autolinked list, loads the bundle from the Expo virtual Metro entry with
 * developer support off, and turns on the new architecture and Hermes. onCreate runs in a fixed
 * order: Sentry, then mount error reporting, then SoLoader and the new-architecture load, then the
 * startup registry and the Expo lifecycle dispatcher. Only the first two steps are guarded, and a
 * failure there is just logged.
 */
package pro.galderex.pay

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import com.criticalmountcrash.CriticalMountCrashPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.reactnativeandroidpatchcrashcommands.AndroidPatchCrashCommandsPackage
import com.reactnativemonkeypatchforcesmountview.MonkeyPatchForcesMountViewPackage
import com.reactnativestructurederrormarker.StructuredErrorMarkerPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.react.RNSentrySDK
import pro.galderex.pay.errorreporting.MountErrorReporting
import registry.StartupRegistry
import startup.StartupHandler

class MainApplication : Application(), ReactApplication {

  companion object {
    // White-label build tag attached to every Sentry event.
    private fun configureSentry(options: SentryAndroidOptions) {
      options.setTag("wl_shortcode", "zka")
    }
  }

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // Starts from the autolinked packages and appends these manually registered ones after
            // all of them.
            override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.toMutableList().apply {
                  add(MonkeyPatchForcesMountViewPackage())
                  add(CriticalMountCrashPackage())
                  add(AndroidPatchCrashCommandsPackage())
                  add(StructuredErrorMarkerPackage())
                }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true
            override val isHermesEnabled: Boolean = true
          }
      )

  /**
   * This is a getter, so each read calls createReactHost again with the wrapped reactNativeHost
   * above.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to Expo modules after the platform has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // A failing Sentry init must not prevent the app from starting.
    try {
      // The lambda adds the build tag to the options used for this init.
      RNSentrySDK.init(this) { opts ->
        configureSentry(opts)
      }
    } catch (t: Throwable) {
      Log.e("RNSentrySDKInit", "Sentry native init failed", t)
    }
    // Installed before SoLoader.init. Fail-open: a broken install must never prevent the app
    // from starting.
    try {
      MountErrorReporting.install()
    } catch (t: Throwable) {
      Log.e("MountErrorReporting", "install failed", t)
    }
    // SoLoader must be ready before load(), which loads the native libraries of the new
    // architecture. Neither call is guarded, so a failure here stops startup.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
    StartupRegistry.register(StartupHandler())
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
