/*
 * Registers the CrashTestModule with React Native, built on the application's React context so
 * JavaScript can reach it by name.
 */
package com.criticalmountcrash

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import pro.galderex.pay.crash.CrashTestModule

class CriticalMountCrashPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CrashTestModule(reactContext))
}
