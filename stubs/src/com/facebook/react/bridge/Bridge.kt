// Stand-in for React Native's bridge: modules, promises and the maps and arrays handed to
// JavaScript. No JavaScript runs here; a promise is whatever the caller hands in.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, throwable: Throwable? = null)
}

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

/** The application as modules see it: the activity in front, and activity results for listeners. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  private val listeners = CopyOnWriteArrayList<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) = listeners.add(listener)

  fun removeActivityEventListener(listener: ActivityEventListener) = listeners.remove(listener)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}

interface ReadableArray

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) = put(key, value)
  fun putDouble(key: String, value: Double) = put(key, value)
}

class WritableArray : ArrayList<Any?>(), ReadableArray {
  fun pushMap(map: WritableMap) = add(map)
}

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}
