/*
 * The host still lists this package among the app's packages and asks it for modules, but it
 * contributes an empty list every time.
 */
package com.reactnativemonkeypatchforcesmountview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

// Registers no native module.
class MonkeyPatchForcesMountViewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        emptyList()
}
