// Stand-in for React Native's Android host (the JavaScript engine cannot run here): the
// application, activity and host types the app builds on, with the host's module registry for real.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): MutableList<ReactPackage>

  abstract fun getJSMainModuleName(): String

  abstract fun getUseDeveloperSupport(): Boolean
}

/** The autolinked packages; this build autolinks none. */
class PackageList(reactNativeHost: ReactNativeHost) {
  val packages = ArrayList<ReactPackage>()
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The running host: one context holding the native modules of every package, by their names. */
class ReactHost(val context: Context, reactNativeHost: ReactNativeHost) {
  /**
   * Built along with the host and never null in this stub, whereas React Native's host gives null
   * until its context has started.
   */
  val currentReactContext = ReactApplicationContext(context)

  init {
    for (reactPackage in reactNativeHost.getPackages()) {
      for (module in reactPackage.createNativeModules(currentReactContext)) {
        currentReactContext.nativeModules[module.getName()] = module
      }
    }
  }
}

abstract class ReactActivity : Activity() {
  val reactActivityDelegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  protected open fun getMainComponentName(): String? = null

  protected val mainComponentName: String?
    @JvmName("mainComponentName") get() = getMainComponentName()

  protected open fun createReactActivityDelegate() = ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    reactActivityDelegate.onResume()
  }

  override fun onPause() {
    super.onPause()
    reactActivityDelegate.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    reactActivityDelegate.onDestroy()
  }

  // JavaScript gets the back press first; with no JavaScript handler it comes back here.
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  open fun invokeDefaultOnBackPressed() = super.onBackPressed()
}

open class ReactActivityDelegate(
    private val activity: ReactActivity,
    private val mainComponentName: String?,
) {
  private val reactContext
    get() = (activity.application as ReactApplication).reactHost.currentReactContext

  open fun getMainComponentName() = mainComponentName

  // Starts the host, which builds the native modules.
  open fun onCreate(savedInstanceState: Bundle?) {
    reactContext
  }

  open fun onResume() = reactContext.onHostResume(activity)

  open fun onPause() = reactContext.onHostPause()

  open fun onDestroy() = reactContext.onHostDestroy()
}
