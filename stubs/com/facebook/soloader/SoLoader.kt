// Stand-in for SoLoader, which loads Android native libraries; none are loaded on this host.
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
  var isInitialized = false
    private set

  fun init(context: Context, externalSoMapping: ExternalSoMapping) {
    isInitialized = true
  }
}
