package com.obtetia.proxyvpn

import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  // Hold the native splash until the React root view has children (or 3s).
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash must be installed before super.onCreate so it can take over the launch theme.
    val splash = installSplashScreen()
    val start = SystemClock.uptimeMillis()
    // This is polled before each frame. The splash stays while under 3000 ms have passed and
    // nothing has rendered, so at 3000 ms it is released even with an empty root.
    splash.setKeepOnScreenCondition {
      val content = findViewById<ViewGroup>(android.R.id.content)
      // Rendered means the first child of the content view is a ViewGroup that itself has
      // children.
      val rendered = content?.getChildAt(0) is ViewGroup &&
        (content.getChildAt(0) as ViewGroup).childCount > 0
      (SystemClock.uptimeMillis() - start) < 3000 && !rendered
    }
    // Saved state is discarded, so the activity always starts from a fresh state.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "ProxyVPN"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled,
          ) {})
}
