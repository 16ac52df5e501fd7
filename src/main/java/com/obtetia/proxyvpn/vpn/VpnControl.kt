/*
 * Stores the always-on choice as a boolean in private shared preferences. ProxyVpnService reads it
 * on every start to decide whether to be sticky.
 */
package com.obtetia.proxyvpn.vpn

import android.content.Context

/** The automation choices, kept across restarts of the app. */
object VpnControl {
  private const val PREFS = "vpn_control"
  private const val ALWAYS_ON = "always_on"

  fun setAlwaysOn(context: Context, alwaysOn: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ALWAYS_ON, alwaysOn).apply()
  }

  /**
   * Defaults to false when nothing has been saved.
   */
  fun isAlwaysOn(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ALWAYS_ON, false)
}
