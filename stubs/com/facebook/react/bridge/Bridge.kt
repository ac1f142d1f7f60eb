// Stand-in for React Native's bridge: what native modules are built on and how JavaScript reaches
// them (by name, through the running host's context).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

/**
 * Keeps nothing of reactContext, unlike React Native's class, whose getReactApplicationContext
 * returns it.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION) annotation class ReactMethod

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  internal val nativeModules = HashMap<String, NativeModule>()

  var currentActivity: Activity? = null
    private set

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleEventListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

object UiThreadUtil {
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
