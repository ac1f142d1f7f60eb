package pro.galderex.pay

import android.os.Build
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})

  // On API 30 and below the task is moved to the background instead of finishing the root
  // activity; newer versions keep the default back handling.
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
      return
    }
    // moveTaskToBack(false) only succeeds when this activity is the root of its task; on false the
    // default handling finishes it instead.
    if (!moveTaskToBack(false)) {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    try {
      // Runs before super.onCreate.
      SplashScreenManager.registerOnActivity(this)
    } catch (e: Throwable) {
      // A failing splash screen registration must not stop the activity from starting.
      Log.e("SplashScreenGuard", "native splash unavailable", e)
    }

    // Passes null instead of savedInstanceState, so saved state is never restored and the screen
    // is always rebuilt from scratch.
    super.onCreate(null)
  }
}
