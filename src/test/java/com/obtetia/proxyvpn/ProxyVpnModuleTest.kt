package com.obtetia.proxyvpn

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.obtetia.proxyvpn.vpn.ProxyVpnService
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code; done.countDown() }

  fun settled() = done.await(10, TimeUnit.SECONDS)
}

/** The "ProxyVpn" module, as the app's React host hands it to JavaScript. */
fun proxyVpn() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.getNativeModule("ProxyVpn") as ProxyVpnModule

fun call(block: (Answer) -> Unit) = Answer().also { block(it); it.settled() }

@RunWith(RobolectricTestRunner::class)
class ProxyVpnModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun prepareAsksConsentFromTheActivityInFront() {
    val module = proxyVpn()
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, call { module.prepare(it) }.value)
    ShadowVpnService.setPrepareResult(Intent("consent"))
    assertEquals("no_activity", call { module.prepare(it) }.code)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    for ((result, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
      val answer = Answer()
      module.prepare(answer)
      val asked = shadowOf(activity).nextStartedActivityForResult
      assertEquals(22096, asked.requestCode)
      shadowOf(activity).receiveResult(asked.intent, result, null)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(granted, answer.value)
    }
    // Once invalidated, the module no longer receives activity results.
    val answer = Answer()
    module.prepare(answer)
    module.invalidate()
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    assertFalse(answer.settled())
  }

  @Test
  fun startNeedsConsentThenSavesConfigAndStartsTheService() {
    val module = proxyVpn()
    val config = File(app.filesDir, "config.json")
    assertEquals("permission", call { module.start("{}", it) }.code)
    assertFalse(config.exists())
    ShadowVpnService.setPrepareResult(null)
    assertNull(call { module.start("{\"host\":\"localhost\",\"port\":8080}", it) }.code)
    assertEquals("{\"host\":\"localhost\",\"port\":8080}", config.readText())
    assertEquals("connecting", (call { module.getStatus(it) }.value as Map<*, *>)["state"])
    val started = shadowOf(app).nextStartedService
    assertEquals("com.obtetia.proxyvpn.START", started.action)
    assertEquals(ProxyVpnService::class.java.name, started.component!!.className)
  }

  @Test
  fun tcpPingTimesAnOpenPortAndFailsOnAClosedOne() {
    val module = proxyVpn()
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort.toDouble()
    assertTrue((call { module.tcpPing("localhost", port, 2000.0, it) }.value as Double) >= 0)
    server.close()
    assertEquals(-1.0, call { module.tcpPing("localhost", port, 2000.0, it) }.value)
  }

  @Test
  fun networkCountryIsUpperCaseOrEmpty() {
    val module = proxyVpn()
    assertEquals("", call { module.getNetworkCountry(it) }.value)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
    assertEquals("US", call { module.getNetworkCountry(it) }.value)
  }

  @Test
  fun openVpnSettingsStartsThemInANewTask() {
    call { proxyVpn().openVpnSettings(it) }
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_VPN_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun downloadFileKeepsTheLastPathPartAndNothingOnError() {
    val module = proxyVpn()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      val body = "payload".toByteArray()
      exchange.sendResponseHeaders(if (exchange.requestURI.path == "/file") 200 else 404, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val base = "http://localhost:${server.address.port}"
      val downloads = File(app.filesDir, "downloads")
      val saved = call { module.downloadFile("$base/file", "../x.bin", it) }.value
      assertEquals(File(downloads, "x.bin").absolutePath, saved)
      assertEquals("payload", File(downloads, "x.bin").readText())
      assertEquals("download", call { module.downloadFile("$base/missing", "y.bin", it) }.code)
      assertEquals(listOf("x.bin"), downloads.list()!!.toList())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun cloudCallsResolveNull() {
    val module = proxyVpn()
    val get = call { module.cloudGet("key", it) }
    val set = call { module.cloudSet("key", "value", it) }
    assertTrue(get.code == null && get.value == null && set.code == null && set.value == null)
  }

  @Test
  fun listAppsSortsLauncherAppsByLabelWithoutThisOne() {
    val pm = shadowOf(app.packageManager)
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    for ((pkg, label) in listOf("b.app" to "beta", "a.app" to "Alpha", "b.app" to "beta", app.packageName to "ProxyVPN")) {
      pm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
          packageName = pkg
          name = "$pkg.Main"
          applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
      })
      pm.setApplicationIcon(pkg, ColorDrawable(0xff3366cc.toInt()))
    }
    val apps = call { proxyVpn().listApps(it) }.value as List<*>
    assertEquals(listOf("Alpha", "beta"), apps.map { (it as Map<*, *>)["label"] })
    assertEquals(listOf("a.app", "b.app"), apps.map { (it as Map<*, *>)["packageName"] })
    val png = Base64.decode((apps[0] as Map<*, *>)["icon"] as String, Base64.DEFAULT)
    assertEquals("PNG", String(png, 1, 3))
  }
}
