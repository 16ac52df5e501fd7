/*
 * Runs the VPN as a foreground service. onStartCommand either tears the tunnel down for
 * ACTION_STOP or, for any other intent including null, reads the proxy host and port from
 * files/config.json and establishes an interface that hands that proxy to the system. Progress is
 * published through the shared VpnStatus fields and a notification that gains a disconnect action
 * once connected. Failures and revokes go through disconnect, which also stops the service, and
 * the always-on flag in VpnControl decides whether Android may restart it.
 */
package com.obtetia.proxyvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.obtetia.proxyvpn.R
import org.json.JSONObject
import java.io.File
import java.net.InetAddress

/**
 * The tunnel: START (or a restart by Android while always-on is set) brings the VPN up from
 * files/config.json with its proxy as the VPN's HTTP proxy; STOP and a revoke bring it down.
 */
class ProxyVpnService : VpnService() {
  /**
   * Holds the open tunnel interface, or null while disconnected.
   */
  private var tun: ParcelFileDescriptor? = null

  override fun onCreate() {
    super.onCreate()
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW))
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The disconnect action in the connected notification arrives here, so no config is read and
    // nothing restarts.
    if (intent?.action == ACTION_STOP) {
      disconnect()
      return START_NOT_STICKY
    }
    notify(R.string.vpn_connecting, false)
    connect()
    // START_STICKY makes Android recreate the service with a null intent, which falls through to
    // connect and rebuilds the tunnel from the saved config.
    return if (VpnControl.isAlwaysOn(this)) START_STICKY else START_NOT_STICKY
  }

  override fun onRevoke() = disconnect()

  private fun connect() {
    try {
      // A missing file, bad JSON or a missing host or port throws, and the catch below turns it
      // into a disconnected state with a reason.
      val config = JSONObject(File(filesDir, "config.json").readText())
      val proxy = ProxyInfo.buildDirectProxy(config.getString("host"), config.getInt("port"))
      // The prefix length of 32 gives the interface that single address. establish returns null
      // when the app lacks VPN consent, and that is turned into a failure here.
      val next = Builder().setSession(getString(R.string.app_name)).addAddress(InetAddress.getByName(ADDRESS), 32)
        .setHttpProxy(proxy).establish() ?: throw IllegalStateException("VPN permission not granted")
      // A start while connected replaces the interface with the new config's.
      tun?.close()
      tun = next
      VpnStatus.error = ""
      VpnStatus.connectedAt = System.currentTimeMillis()
      VpnStatus.state = "connected"
      notify(R.string.vpn_connected, true)
    } catch (e: Exception) {
      // Closes any earlier tunnel too, so a failed restart never leaves the old config running.
      // The error is set afterwards because disconnect leaves it untouched.
      disconnect()
      VpnStatus.error = e.message ?: e.toString()
    }
  }

  private fun disconnect() {
    tun?.close()
    tun = null
    VpnStatus.state = "disconnected"
    VpnStatus.connectedAt = 0
    // Removes the ongoing notification before the service stops itself.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun notify(text: Int, connected: Boolean) {
    val builder = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_vpn).setOngoing(true)
      .setContentTitle(getString(R.string.app_name)).setContentText(getString(text))
    if (connected) {
      // The stop intent targets this same service, so tapping the action lands in onStartCommand
      // with ACTION_STOP.
      val stop = Intent(this, ProxyVpnService::class.java).setAction(ACTION_STOP)
      builder.addAction(Notification.Action.Builder(null, getString(R.string.vpn_disconnect),
        PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE)).build())
    }
    // Each call replaces the notification under the same ID. The first call, made before connect,
    // puts the service in the foreground.
    startForeground(NOTIFICATION_ID, builder.build())
  }

  companion object {
    const val ACTION_STOP = "com.obtetia.proxyvpn.STOP"
    private const val CHANNEL = "vpn"
    private const val NOTIFICATION_ID = 1
    private const val ADDRESS = "10.8.0.2"
  }
}
