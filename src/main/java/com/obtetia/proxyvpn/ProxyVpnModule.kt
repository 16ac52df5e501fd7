/*
 * Exposes VPN control and device helpers to JavaScript through the NativeProxyVpnSpec bridge.
 * Consent comes first: prepare may open the system VPN dialog and park its promise until
 * onActivityResult answers, and start rejects until consent exists. start writes the config to app
 * storage and launches ProxyVpnService, stop sends it a stop action, and getStatus reads the
 * shared VpnStatus fields that start also writes. Blocking work such as pings, downloads and app
 * listing runs on a thread pool that invalidate shuts down.
 */
package com.obtetia.proxyvpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.obtetia.proxyvpn.spec.NativeProxyVpnSpec
import com.obtetia.proxyvpn.vpn.ProxyVpnService
import com.obtetia.proxyvpn.vpn.VpnControl
import com.obtetia.proxyvpn.vpn.VpnStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JS bridge for the VPN. State is read from [VpnStatus]; the tunnel itself is run by
 * [ProxyVpnService].
 */
class ProxyVpnModule(private val context: ReactApplicationContext) :
  NativeProxyVpnSpec(context),
  ActivityEventListener {

  /**
   * Promise of a prepare call waiting on the consent dialog; only the latest one is kept and
   * resolved.
   */
  private var pendingPrepare: Promise? = null
  /**
   * A cached pool starts new threads as needed, so concurrent pings, downloads and listings do not
   * queue behind one another.
   */
  private val io: ExecutorService = Executors.newCachedThreadPool()

  init {
    // Registered so that onActivityResult receives the consent dialog's result; it is removed
    // again in invalidate.
    context.addActivityEventListener(this)
  }

  override fun prepare(promise: Promise) {
    // VpnService.prepare returns null when consent is already held, and otherwise the intent for
    // the system consent dialog.
    val intent = VpnService.prepare(context)
    if (intent == null) {
      promise.resolve(true)
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "App is not in the foreground")
      return
    }
    pendingPrepare = promise
    activity.startActivityForResult(intent, VPN_REQUEST_CODE)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other requests from the same activity are ignored.
    if (requestCode != VPN_REQUEST_CODE) return
    // Resolves true only for RESULT_OK, so a dismissed dialog resolves false instead of rejecting.
    pendingPrepare?.resolve(resultCode == Activity.RESULT_OK)
    pendingPrepare = null
  }

  override fun onNewIntent(intent: Intent) {}

  override fun start(configJson: String, promise: Promise) {
    // A non-null intent means the consent that prepare obtains is missing, so nothing is written
    // or launched.
    if (VpnService.prepare(context) != null) {
      promise.reject("permission", "VPN permission not granted")
      return
    }
    val previous = VpnStatus.state
    try {
      // The config goes to a file in app storage instead of travelling in the intent, and it is
      // written before the service is launched.
      File(context.filesDir, "config.json").writeText(configJson)
      VpnStatus.state = "connecting"
      VpnStatus.error = ""
      val intent = Intent(context, ProxyVpnService::class.java).setAction("com.obtetia.proxyvpn.START")
      context.startForegroundService(intent)
      // Resolving means only that the service was launched; progress beyond "connecting" is read
      // through getStatus.
      promise.resolve(null)
    } catch (e: Exception) {
      // A start that fails to launch the service leaves the VPN as it was.
      VpnStatus.state = previous
      VpnStatus.error = e.message ?: e.toString()
      promise.reject("start", e.message, e)
    }
  }

  override fun stop(promise: Promise) {
    // When the state is already disconnected, no intent is sent, but the promise resolves either
    // way.
    if (VpnStatus.state != "disconnected") {
      context.startService(Intent(context, ProxyVpnService::class.java).setAction(ProxyVpnService.ACTION_STOP))
    }
    promise.resolve(null)
  }

  override fun getStatus(promise: Promise) {
    val map = Arguments.createMap()
    map.putString("state", VpnStatus.state)
    // Sent as a double because that is the bridge's number type.
    map.putDouble("connectedAt", VpnStatus.connectedAt.toDouble())
    map.putString("error", VpnStatus.error)
    promise.resolve(map)
  }

  override fun tcpPing(host: String, port: Double, timeoutMs: Double, promise: Promise) {
    io.execute {
      val time = try {
        val start = System.nanoTime()
        // InetSocketAddress resolves the host inside the timed block, so the figure covers the DNS
        // lookup and the TCP handshake; the socket closes right after connecting. For example,
        // port 443.0 becomes 443.
        Socket().use { it.connect(InetSocketAddress(host, port.toInt()), timeoutMs.toInt()) }
        (System.nanoTime() - start) / 1_000_000
      } catch (e: Exception) { -1L }
      // Whole milliseconds, so 42_500_000 ns becomes 42. A value of -1 stands for any failure,
      // such as a timeout or an unknown host.
      promise.resolve(time.toDouble())
    }
  }

  override fun getNetworkCountry(promise: Promise) {
    val tm = context.getSystemService(TelephonyManager::class.java)
    // Resolves an empty string when there is no TelephonyManager, the lookup throws or it returns
    // null; otherwise the code is upper-cased, so "us" becomes "US".
    val cc = runCatching { tm?.networkCountryIso }.getOrNull()?.uppercase() ?: ""
    promise.resolve(cc)
  }

  override fun setAutomation(alwaysOn: Boolean, autoConnectWifi: Boolean, trustedWifi: ReadableArray, promise: Promise) {
    VpnControl.setAlwaysOn(context, alwaysOn)
    promise.resolve(null)
  }

  override fun openVpnSettings(promise: Promise) {
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an activity.
    context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    promise.resolve(null)
  }

  override fun downloadFile(url: String, fileName: String, promise: Promise) {
    io.execute {
      try {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        // Only the last path segment of fileName is used, so "a/../b.apk" is saved as
        // downloads/b.apk.
        val out = File(dir, File(fileName).name)
        // Bytes go to a .tmp sibling that is renamed when complete, so out never holds a partial
        // download.
        val tmp = File(dir, out.name + ".tmp")
        (URL(url).openConnection() as HttpURLConnection).run {
          connectTimeout = 15_000; readTimeout = 30_000
          // Any non-2xx status, such as 404, fails before anything is written.
          if (responseCode !in 200..299) throw IllegalStateException("HTTP $responseCode")
          inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
        }
        // renameTo reports failure by returning false, so that is turned into an exception here.
        if (!tmp.renameTo(out)) throw IllegalStateException("rename failed")
        promise.resolve(out.absolutePath)
      } catch (e: Exception) {
        promise.reject("download", e.message, e)
      }
    }
  }

  /** Cloud storage is not supported here; both calls resolve null. */
  override fun cloudGet(key: String, promise: Promise) { promise.resolve(null) }
  override fun cloudSet(key: String, value: String, promise: Promise) { promise.resolve(null) }

  override fun listApps(promise: Promise) {
    io.execute {
      try {
        val pm = context.packageManager
        // Lists only apps with a launcher activity. A package with several launcher activities
        // gives one entry, this app is left out, and entries are ordered by label ignoring case.
        val apps = pm.queryIntentActivities(
          Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.activityInfo.applicationInfo }
          .distinctBy { it.packageName }
          .filter { it.packageName != context.packageName }
          .map { it to pm.getApplicationLabel(it).toString() }
          .sortedBy { it.second.lowercase() }

        val arr = Arguments.createArray()
        for ((app, label) in apps) {
          val item = Arguments.createMap().apply {
            putString("packageName", app.packageName)
            putString("label", label)
            putString("icon", iconPng(pm.getApplicationIcon(app)))
          }
          arr.pushMap(item)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("apps", e.message, e)
      }
    }
  }

  private fun iconPng(drawable: Drawable): String {
    // Every icon is drawn at 72 by 72 pixels, whatever its own size, and returned as Base64 PNG
    // without line breaks.
    val bmp = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, 72, 72)
    drawable.draw(Canvas(bmp))
    val stream = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
  }

  override fun invalidate() {
    // shutdown does not interrupt tasks that are already running, so their promises still settle.
    context.removeActivityEventListener(this)
    io.shutdown()
    super.invalidate()
  }

  companion object {
    /**
     * Tags the consent dialog's request so that onActivityResult can tell its result apart from
     * other requests.
     */
    private const val VPN_REQUEST_CODE = 22096
  }
}
