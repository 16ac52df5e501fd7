// Stand-in for React Native's host and app entry points: its runtime is Android-only native code,
// so none of it runs on this JVM. Only what this app calls is here; it runs no JavaScript.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The autolinked packages: none are linked here. */
class PackageList(application: android.app.Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** No native libraries to load here; marks the new architecture as on, as loading does. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}

/** Makes the native modules of its packages and hands them out by name. */
class ReactHost(context: Context, packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(context)
  private val modules = packages.flatMap { it.createNativeModules(currentReactContext) }

  fun getNativeModule(name: String): NativeModule? = modules.firstOrNull { it.getName() == name }

  fun onHostResume(activity: Activity?) {
    currentReactContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity?) {
    if (currentReactContext.currentActivity === activity) currentReactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    currentReactContext.onActivityResult(activity, requestCode, resultCode, data)
}

/** Sets an empty React root view as content (nothing renders into it) and ties the activity to the host. */
open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = activity.setContentView(FrameLayout(activity))

  open fun onResume() = host.onHostResume(activity)

  open fun onDestroy() = host.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    host.onActivityResult(activity, requestCode, resultCode, data)
}
