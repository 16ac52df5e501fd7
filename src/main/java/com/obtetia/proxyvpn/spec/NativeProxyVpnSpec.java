/*
 * Declares the JavaScript-facing contract of a React Native native module named "ProxyVpn" as an
 * abstract class that a concrete subclass must complete. Each abstract method carries @ReactMethod
 * so the bridge exposes it to JavaScript, and each returns nothing directly, settling the Promise
 * it receives instead.
 */
package com.obtetia.proxyvpn.spec;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeProxyVpnSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ProxyVpn";

  /**
   * The context is handed to the base class, which keeps it for subclasses.
   */
  public NativeProxyVpnSpec(ReactApplicationContext context) {
    super(context);
  }

  @Nonnull
  @Override
  public String getName() {
    // React Native registers the module and JavaScript looks it up by this name.
    return NAME;
  }

  @ReactMethod
  public abstract void prepare(Promise promise);

  @ReactMethod
  public abstract void start(String configJson, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  @ReactMethod
  public abstract void getStatus(Promise promise);

  /**
   * JavaScript numbers reach Java as double, so an implementation converts port and timeoutMs
   * itself.
   */
  @ReactMethod
  public abstract void tcpPing(String host, double port, double timeoutMs, Promise promise);

  @ReactMethod
  public abstract void getNetworkCountry(Promise promise);

  @ReactMethod
  public abstract void cloudGet(String url, Promise promise);

  @ReactMethod
  public abstract void cloudSet(String url, String body, Promise promise);

  @ReactMethod
  public abstract void listApps(Promise promise);

  /**
   * The app list arrives as a bridge ReadableArray, not a Java collection.
   */
  @ReactMethod
  public abstract void setAutomation(boolean enabled, boolean shortcut, ReadableArray apps, Promise promise);

  @ReactMethod
  public abstract void openVpnSettings(Promise promise);

  @ReactMethod
  public abstract void downloadFile(String url, String fileName, Promise promise);
}
