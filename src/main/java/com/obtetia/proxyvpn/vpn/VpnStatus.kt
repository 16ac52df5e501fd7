package com.obtetia.proxyvpn.vpn

/** The process-wide VPN status that getStatus reports. */
object VpnStatus {
  /** "disconnected", "connecting" or "connected". */
  @Volatile var state = "disconnected"
  /** Epoch milliseconds of the connection, 0 when not connected. */
  @Volatile var connectedAt = 0L
  /** Empty, or why the last start failed. */
  @Volatile var error = ""
}
