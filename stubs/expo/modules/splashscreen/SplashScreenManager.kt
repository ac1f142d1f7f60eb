// Stand-in for Expo's native splash screen; nothing is drawn on this host.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
