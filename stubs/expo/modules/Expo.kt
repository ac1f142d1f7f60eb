// Stand-in for Expo's wrappers around React Native's host and activity delegate, and for its
// application lifecycle dispatcher.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

/**
 * Only forwards to the wrapped delegate and ignores isNewArchitectureEnabled, whereas Expo's
 * wrapper also notifies its modules' activity lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName() = delegate.getMainComponentName()

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override fun getPackages() = host.getPackages()

  override fun getJSMainModuleName() = host.getJSMainModuleName()

  override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()

  companion object {
    private var reactHost: ReactHost? = null

    // One host for the application, as for the process; a new application gets its own.
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        reactHost?.takeIf { it.context === context }
            ?: ReactHost(context, reactNativeHost).also { reactHost = it }
  }
}

// Hands the application's lifecycle to the Expo modules' listeners, of which this build has none.
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
