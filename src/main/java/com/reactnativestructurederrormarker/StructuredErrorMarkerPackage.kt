/*
 * Registers the NfcCardModule, built on the application's React context, so JavaScript can switch
 * card emulation on and off.
 */
package com.reactnativestructurederrormarker

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import pro.galderex.pay.nfc.NfcCardModule

class StructuredErrorMarkerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NfcCardModule(reactContext))
}
