/*
 * Exposes ProxyVpnModule to React Native by returning it as this package's only native module for
 * the given context.
 */
package com.obtetia.proxyvpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers [ProxyVpnModule], which JavaScript reaches as "ProxyVpn". */
class ProxyVpnPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ProxyVpnModule(reactContext))
}
