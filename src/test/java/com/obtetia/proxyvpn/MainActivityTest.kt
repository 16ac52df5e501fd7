package com.obtetia.proxyvpn

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start, as the launcher does it; prints what came up. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsMainActivityAndReleasesSplashAt3000ms() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
    val before = SystemClock.uptimeMillis()
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    val after = SystemClock.uptimeMillis()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val root = content.getChildAt(0) as ViewGroup
    val stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
    println("Application: ${app.javaClass.name}; launcher activity: ${activity.javaClass.name}, $stage")
    println("Content: ${root.javaClass.simpleName} with ${root.childCount} children (no JavaScript renders here)")

    assertTrue(app is MainApplication)
    assertEquals(Stage.RESUMED, stage)
    assertEquals(0, root.childCount)
    // The splash's clock starts in onCreate, between before and after.
    SystemClock.sleep(before + 2999 - SystemClock.uptimeMillis())
    // dispatchOnPreDraw answers true while a listener holds the frame back: the splash is kept.
    assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
    SystemClock.sleep(after + 3000 - SystemClock.uptimeMillis())
    assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    println("Splash kept under 3000 ms, released at 3000 ms")
  }
}
