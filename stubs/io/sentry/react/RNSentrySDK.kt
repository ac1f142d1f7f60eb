// Stand-in for the React Native Sentry bridge's native init: hands on to Sentry's Android SDK,
// which reads the DSN from the manifest's io.sentry.dsn setting.
package io.sentry.react

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

object RNSentrySDK {
  fun init(context: Context, configuration: Sentry.OptionsConfiguration<SentryAndroidOptions>) =
      SentryAndroid.init(context, configuration)
}
