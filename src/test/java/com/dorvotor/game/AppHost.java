package com.dorvotor.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part under Robolectric: installs what a device has (a WebView package, a
 * ServiceWorkerController), launches MainActivity, posts JS calls through the WebView's
 * androidBridge interface as the web page does, and reads what native code sends back.
 */
final class AppHost {
  private static final long WAIT_MS = 5000;
  private static final String PREFIX = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller;
  private int lastCallbackId;

  private AppHost() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    idle();
  }

  static AppHost launch() {
    return new AppHost();
  }

  MainActivity activity() {
    return controller.get();
  }

  WebView webView() {
    return activity().getBridge().getWebView();
  }

  /** Destroys the activity and starts a new one in its place, as a configuration change does. */
  void recreate() {
    controller.recreate();
    idle();
  }

  /** Posts a call as Capacitor's JS does and returns its callbackId. */
  String post(String method, String options) {
    String callbackId = String.valueOf(++lastCallbackId);
    MessageHandler handler =
        (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
        + "\",\"pluginId\":\"TapSdkBridge\",\"methodName\":\"" + method
        + "\",\"options\":" + (options == null ? "{}" : options) + "}");
    return callbackId;
  }

  /** Posts a call and waits for its answer's data. */
  JSObject call(String method, String options) {
    return await(post(method, options));
  }

  JSObject call(String method) {
    return call(method, null);
  }

  /** The data of the first answer to callbackId, waiting for it. */
  JSObject await(String callbackId) {
    long end = System.currentTimeMillis() + WAIT_MS;
    while (true) {
      List<JSObject> answers = answers(callbackId);
      if (!answers.isEmpty()) return answers.get(0);
      if (System.currentTimeMillis() > end) throw new AssertionError("no answer to call " + callbackId);
      pause();
    }
  }

  /** The data of every message sent so far to callbackId (a listener's are its events), in order. */
  List<JSObject> answers(String callbackId) {
    idle();
    List<JSObject> found = new ArrayList<>();
    for (String message : messages()) {
      try {
        JSObject json = new JSObject(message.substring(PREFIX.length(), message.length() - 1));
        if (callbackId.equals(json.getString("callbackId"))) found.add(json.getJSObject("data"));
      } catch (JSONException e) {
        throw new AssertionError(message, e);
      }
    }
    return found;
  }

  /** Every window.Capacitor.fromNative(...) that native code sent to this activity's page. */
  List<String> messages() {
    List<String> messages = new ArrayList<>();
    for (String script : ((RecordingWebViewShadow) Shadow.extract(webView())).scripts) {
      if (script.startsWith(PREFIX)) messages.add(script);
    }
    return messages;
  }

  /** Lets the plugin thread and the main looper run for a moment. */
  void pause() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Keeps every script a WebView evaluates, not only the last. */
  @Implements(WebView.class)
  public static class RecordingWebViewShadow extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** A device's ServiceWorkerController, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkerControllerShadow {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
