package com.obtetia.proxyvpn

import android.app.Service
import com.facebook.react.bridge.Arguments
import com.obtetia.proxyvpn.vpn.ProxyVpnService
import com.obtetia.proxyvpn.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The tunnel, started and stopped through the module as Android would deliver its intents. */
@RunWith(RobolectricTestRunner::class)
class ProxyVpnServiceTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun consent() {
    ShadowVpnService.setPrepareResult(null)
    VpnStatus.state = "disconnected"
  }

  private fun status() = call { proxyVpn().getStatus(it) }.value as Map<*, *>

  @Test
  fun startConnectsAndStopDisconnects() {
    val module = proxyVpn()
    call { module.start("{\"host\":\"localhost\",\"port\":8080}", it) }
    val controller = Robolectric.buildService(ProxyVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals("connected", status()["state"])
    assertTrue(status()["connectedAt"] as Double > 0)
    assertEquals(app.getString(R.string.vpn_connected), service.lastForegroundNotification.extras.getString("android.text"))

    call { module.stop(it) }
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertEquals(mapOf("state" to "disconnected", "connectedAt" to 0.0, "error" to ""), status())
    assertTrue(service.isStoppedBySelf && service.isForegroundStopped)
    call { module.stop(it) }
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun unreadableConfigEndsDisconnectedWithTheReason() {
    call { proxyVpn().start("not json", it) }
    val service = Robolectric.buildService(ProxyVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    assertEquals("disconnected", status()["state"])
    assertTrue((status()["error"] as String).isNotEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun alwaysOnMakesTheServiceStickyAndRestartsFromConfig() {
    val module = proxyVpn()
    call { module.start("{\"host\":\"localhost\",\"port\":8080}", it) }
    call { module.setAutomation(true, false, Arguments.createArray(), it) }
    val service = Robolectric.buildService(ProxyVpnService::class.java).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    assertEquals("connected", status()["state"])
    call { module.setAutomation(false, false, Arguments.createArray(), it) }
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2))
  }
}
