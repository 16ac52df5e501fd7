package com.obtetia.proxyvpn

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.*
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
    val before = SystemClock.uptimeMillis()
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    val after = SystemClock.uptimeMillis()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
    println("Started ${app.javaClass.simpleName}, then ${activity.javaClass.simpleName} ($stage) showing ${content.getChildAt(0)}")
    assertTrue(app is MainApplication)
    assertEquals(Stage.RESUMED, stage)
    assertEquals(0, (content.getChildAt(0) as ViewGroup).childCount)
    // The splash's clock starts in onCreate, between before and after. dispatchOnPreDraw answers
    // true while a listener holds the frame back: the splash is kept.
    SystemClock.sleep(before + 2999 - SystemClock.uptimeMillis())
    assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
    SystemClock.sleep(after + 3000 - SystemClock.uptimeMillis())
    assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    println("Splash kept under 3000 ms, released at 3000 ms")
  }
}
