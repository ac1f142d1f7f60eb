// Stand-in for React Native's default new-architecture setup.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.soloader.SoLoader

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean = false
  protected open val isHermesEnabled: Boolean = false
}

/**
 * fabricEnabled is ignored here, while React Native's delegate uses it to choose the renderer.
 */
open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled = false
    private set

  fun load() {
    // The new architecture's native libraries are loaded through SoLoader.
    check(SoLoader.isInitialized) { "SoLoader.init must be called before load()" }
    fabricEnabled = true
  }
}
