/*
 * Drives ProxyVpnModule through the React host that MainApplication builds, using Answer as the
 * promise so every call can be awaited. The module's side effects are checked through Robolectric
 * shadows: started services and activities, files under filesDir, and VpnStatus read back through
 * getStatus. Consent is controlled with ShadowVpnService.setPrepareResult, where null means
 * already granted. The stubbed VpnService builder returns a descriptor only in that case.
 */
package com.obtetia.proxyvpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.obtetia.proxyvpn.vpn.ProxyVpnService
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What a JavaScript call gets back. */
class Answer : Promise {
  /**
   * Released by the first resolve or reject. settled waits at most 10 seconds and returns false on
   * timeout.
   */
  private val done = CountDownLatch(1)
  var value: Any? = null
  /**
   * Set only by reject, so a rejected call leaves value null.
   */
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code; done.countDown() }

  fun settled() = done.await(10, TimeUnit.SECONDS)
}

/** Each call goes to the "ProxyVpn" module as the app's React host hands it to JavaScript. */
@RunWith(RobolectricTestRunner::class)
class ProxyVpnModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = (app as MainApplication).reactHost.getNativeModule("ProxyVpn") as ProxyVpnModule
  private val config = "{\"host\":\"localhost\",\"port\":8080}"

  /**
   * Asserting that the promise settled keeps later checks from running before the module's work,
   * possibly on another thread, has finished.
   */
  private fun call(block: (Answer) -> Unit) = Answer().also { block(it); assertTrue(it.settled()) }

  /**
   * Numbers come back as Double, the way JavaScript sees them.
   */
  private fun status() = call { module.getStatus(it) }.value as Map<*, *>

  /** Runs the service with the intent that the module last started, as Android would. */
  private fun runService() = Robolectric.buildService(ProxyVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

  @Test
  fun prepareAsksConsentFromTheActivityInFront() {
    // With consent already held, prepare resolves true without asking. With a consent intent but
    // no activity in front, it rejects with no_activity.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, call { module.prepare(it) }.value)
    ShadowVpnService.setPrepareResult(Intent("consent"))
    assertEquals("no_activity", call { module.prepare(it) }.code)
    // setup resumes the activity, which gives the module an activity in front to launch the
    // consent screen from.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Three rounds: OK gives true, cancel gives false, and OK after invalidate leaves value null.
    for ((result, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false, Activity.RESULT_OK to null)) {
      val answer = Answer()
      module.prepare(answer)
      val asked = shadowOf(activity).nextStartedActivityForResult
      assertEquals(22096, asked.requestCode)
      // Last, the invalidated module no longer receives activity results.
      if (granted == null) module.invalidate()
      shadowOf(activity).receiveResult(asked.intent, result, null)
      // Lets work posted to the main thread run before the answer is checked.
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(granted, answer.value)
    }
  }

  @Test
  fun startConnectsThroughTheServiceAndStopDisconnects() {
    // Without consent, start rejects with permission and writes no config.
    assertEquals("permission", call { module.start(config, it) }.code)
    assertFalse(File(app.filesDir, "config.json").exists())
    ShadowVpnService.setPrepareResult(null)
    call { module.start(config, it) }
    assertEquals(config, File(app.filesDir, "config.json").readText())
    // The module has only started the service, so the state stays connecting until the service
    // runs.
    assertEquals("connecting", status()["state"])
    val service = shadowOf(runService())
    assertEquals("connected", status()["state"])
    assertTrue(status()["connectedAt"] as Double > 0)
    assertEquals(app.getString(R.string.vpn_connected), service.lastForegroundNotification.extras.getString("android.text"))
    call { module.stop(it) }
    // stop starts the service with the stop action; running it disconnects and resets every status
    // field.
    runService()
    assertEquals(mapOf("state" to "disconnected", "connectedAt" to 0.0, "error" to ""), status())
    call { module.stop(it) }
    // A second stop while disconnected starts no service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun unreadableConfigEndsDisconnectedWithTheReason() {
    ShadowVpnService.setPrepareResult(null)
    // start passes the text through unchecked, so the parse fails inside the service's connect.
    call { module.start("not json", it) }
    val service = runService()
    assertEquals("disconnected", status()["state"])
    assertTrue((status()["error"] as String).isNotEmpty())
    // The failed connect went through disconnect, which stops the service.
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun alwaysOnMakesTheServiceStickyAndRestartsFromConfig() {
    ShadowVpnService.setPrepareResult(null)
    // Written directly because a sticky restart reads the saved config, not a start call.
    File(app.filesDir, "config.json").writeText(config)
    call { module.setAutomation(true, false, Arguments.createArray(), it) }
    val service = Robolectric.buildService(ProxyVpnService::class.java).create().get()
    // A null intent is what Android delivers on a sticky restart.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    assertEquals("connected", status()["state"])
    call { module.setAutomation(false, false, Arguments.createArray(), it) }
    // The same service now answers not sticky, so the flag is read on every start.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2))
  }

  @Test
  fun tcpPingTimesAnOpenPortAndFailsOnAClosedOne() {
    // Port 0 lets the system pick a free loopback port.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort.toDouble()
    assertTrue(call { module.tcpPing("localhost", port, 2000.0, it) }.value as Double >= 0)
    server.close()
    // Once the socket is closed the connection fails, and tcpPing answers -1.
    assertEquals(-1.0, call { module.tcpPing("localhost", port, 2000.0, it) }.value)
  }

  @Test
  fun smallCalls() {
    assertEquals("", call { module.getNetworkCountry(it) }.value)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
    // The country code comes back upper-cased, and as an empty string when none is set.
    assertEquals("US", call { module.getNetworkCountry(it) }.value)
    call { module.openVpnSettings(it) }
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_VPN_SETTINGS, settings.action)
    // The new-task flag is required when starting an activity from a non-activity context.
    assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertNull(call { module.cloudGet("key", it) }.value)
    assertNull(call { module.cloudSet("key", "value", it) }.value)
  }

  @Test
  fun downloadFileKeepsTheLastPathPartAndNothingOnError() {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      exchange.sendResponseHeaders(if (exchange.requestURI.path == "/file") 200 else 404, 4)
      exchange.responseBody.use { it.write("data".toByteArray()) }
    }
    server.start()
    val base = "http://localhost:${server.address.port}"
    val saved = File(app.filesDir, "downloads/x.bin")
    // Only the last path part of ../x.bin is kept, so the file lands inside downloads.
    assertEquals(saved.absolutePath, call { module.downloadFile("$base/file", "../x.bin", it) }.value)
    assertEquals("data", saved.readText())
    assertEquals("download", call { module.downloadFile("$base/missing", "y.bin", it) }.code)
    server.stop(0)
    // The failed download leaves no y.bin behind.
    assertEquals(listOf("x.bin"), saved.parentFile!!.list()!!.toList())
  }

  @Test
  fun listAppsSortsLauncherAppsByLabelWithoutThisOne() {
    val pm = shadowOf(app.packageManager)
    // The list includes a duplicate b.app and this app's own package; the expected result has
    // b.app once and leaves this app out.
    for ((pkg, label) in listOf("b.app" to "beta", "a.app" to "Alpha", "b.app" to "beta", app.packageName to "ProxyVPN")) {
      pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } }
      })
      // Each package gets a solid-color icon that the module can render to an image.
      pm.setApplicationIcon(pkg, ColorDrawable(0xff3366cc.toInt()))
    }
    val apps = call { module.listApps(it) }.value as List<*>
    assertEquals(listOf("a.app" to "Alpha", "b.app" to "beta"), apps.map { (it as Map<*, *>)["packageName"] to it["label"] })
    val png = Base64.decode((apps[0] as Map<*, *>)["icon"] as String, Base64.DEFAULT)
    // Bytes 1 to 3 of the PNG signature spell PNG, which shows the icon was Base64 PNG data.
    assertEquals("PNG", String(png, 1, 3))
  }
}
