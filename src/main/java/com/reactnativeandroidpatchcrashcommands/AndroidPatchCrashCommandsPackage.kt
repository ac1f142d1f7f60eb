/*
 * Puts the ApkUpdaterModule into React Native's module registry, creating it on the application's
 * React context whenever the host asks for modules.
 */
package com.reactnativeandroidpatchcrashcommands

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import pro.galderex.pay.apkupdater.ApkUpdaterModule

class AndroidPatchCrashCommandsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ApkUpdaterModule(reactContext))
}
