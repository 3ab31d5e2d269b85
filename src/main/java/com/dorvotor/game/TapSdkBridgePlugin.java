/*
 * Exposes TapTap login and anti-addiction compliance checks to a Capacitor web layer as the
 * "TapSdkBridge" plugin. All SDK and verification state lives in static fields that are changed on
 * the main thread through runOnUiStatic, so it outlives Activity recreation and new plugin
 * instances, and sActivePlugin tracks the latest instance for event emission. Each JS entry point
 * first goes through ensureSdkReadyOnUi, which queues a listener and settles it through the init
 * callback, an immediate check, or a 40 ms poll capped at 5 s. loginAndVerify then reuses a cached
 * account or runs loginWithScopes, calls TapTapCompliance.startup and parks the PluginCall until
 * the static compliance callback resolves it and emits a "complianceEvent". In-flight flags block
 * re-entry until a result, a reset, logout, destroy or detected recreation clears them.
 */
package com.dorvotor.game;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.TapTapSdkInitializer;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.initializer.api.TapInitState;
import com.taptap.sdk.initializer.api.check.TapSdkChecker;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "TapSdkBridge")
public class TapSdkBridgePlugin extends Plugin {

  /**
   * Every log line in this class uses this tag, so filtering on it shows the whole init, login and
   * compliance sequence.
   */
  private static final String TAG = "YBFM-TapSDK";
  /**
   * Passed with the token into TapTapSdkOptions each time ensureSdkReadyOnUi issues a fresh init.
   */
  private static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";
  private static final String TAP_CLIENT_TOKEN = "YOUR_TAP_CLIENT_TOKEN";
  /**
   * Reported to JS by getConfigStatus only.
   */
  private static final String PLUGIN_VERSION = "1.1.1";

  /** Hard ceiling for waiting on TapInitializer.success. */
  private static final long INIT_TIMEOUT_MS = 5000;
  /**
   * Delay between readiness checks; with the 5000 ms ceiling this allows about 125 checks (5000 /
   * 40) before the wait fails with a timeout.
   */
  private static final long INIT_POLL_INTERVAL_MS = 40;
  /** Treat in-flight verification as stale after this many ms if UI is no longer suppressed. */
  private static final long STALE_IN_FLIGHT_MS = 15000;

  // Known TapSDK compliance dialog fragment tags (best-effort).
  private static final String[] COMPLIANCE_DIALOG_TAGS = new String[] {
      "ComplianceLoadingDialog",
      "TapAuthorizationDialog",
      "RealNameVerifyDialog",
      "HealthReminderDialog",
      "loading"
  };

  // -------- Static / process-level state (shared across plugin instances and Activity recreation) --------

  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  // Process-level init gate: TapTapSdk.init() is only called again after a failed attempt.
  private static volatile boolean sSdkInitStarted = false;
  /**
   * Set only by completeSdkInitSuccessOnUi and cleared on failure or on a fresh init attempt;
   * readers also re-check isTapInitializerReady, so this flag alone never counts as ready.
   */
  private static volatile boolean sSdkReady = false;
  /**
   * Only decides whether registration is logged; registerStaticComplianceCallbackOnUi re-registers
   * the callback on every call regardless of this value.
   */
  private static volatile boolean sComplianceCallbackRegistered = false;

  /** Weak reference to the currently-active plugin instance for event emission. */
  private static volatile WeakReference<TapSdkBridgePlugin> sActivePlugin =
      new WeakReference<>(null);

  /** Pending ensureSdkReady callbacks awaiting init result (main thread only). */
  private static final List<SdkReadyListener> sPendingInitListeners = new ArrayList<>();
  /**
   * The one live poll runnable, or null; the runnable compares itself to this field, so clearing
   * or replacing it stops an already scheduled poll at its next run.
   */
  private static Runnable sActivePollRunnable = null;

  // loginAndVerify re-entrance gates (main thread only).
  private static boolean sLoginInFlight = false;
  /**
   * Set while TapTapCompliance.startup awaits its result; cleared by a compliance callback other
   * than 1095, a startup exception, a reset, logout, owner destroy or recreation cleanup.
   */
  private static boolean sComplianceStartupInFlight = false;
  /**
   * Zero means no start time was recorded, and loginAndVerify then treats the elapsed time as 0,
   * so the time-based staleness rule cannot trigger.
   */
  private static long sInFlightStartUptimeMs = 0L;
  private static WeakReference<Activity> sInFlightActivityRef = null;
  /**
   * At most one verification call is parked here; every path that clears it either resolves it
   * first or drops it when its owning plugin is destroyed.
   */
  private static PluginCall sPendingComplianceCall = null;
  /**
   * Owner of the parked call, compared by handleOnDestroy and clearStaleInFlightIfRecreatedOnUi to
   * detect a call orphaned by a newer plugin instance.
   */
  private static WeakReference<TapSdkBridgePlugin> sPendingCallPluginRef = null;

  /**
   * Last known account fields, kept as a fallback when the SDK returns no current account; cleared
   * by logout and by compliance codes 1001 and 9001.
   */
  private static String sActiveOpenId = "";
  private static String sActiveName = "";
  private static String sActiveAvatar = "";

  /**
   * Called once per queued request: ok is true with an empty message, or false with a failure
   * reason.
   */
  private interface SdkReadyListener {
    void onResult(boolean ok, String message);
  }

  /**
   * Runs inline when already on the main thread, so callers on the main thread may see their
   * listener or callback complete before this call returns.
   */
  private static void runOnUiStatic(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      MAIN_HANDLER.post(r);
    }
  }

  /**
   * Keeps the openId short in logs: "abcdefghij" becomes "abcdef...(10)", while ids of six
   * characters or fewer are logged unchanged.
   */
  private static String maskOpenId(String openId) {
    if (openId == null || openId.isEmpty()) return "<empty>";
    if (openId.length() <= 6) return openId;
    return openId.substring(0, 6) + "...(" + openId.length() + ")";
  }

  /** Truly verifies that the TapInitializer has finished initialization. */
  private static boolean isTapInitializerReady() {
    // Ready needs both the initializer state to be Success and the SDK checker to pass; any throw
    // from either counts as not ready.
    try {
      TapInitState state = TapTapSdkInitializer.Companion.getInitState();
      if (!(state instanceof TapInitState.Success)) return false;
      // Compliance toolkit readiness check.
      return TapSdkChecker.INSTANCE.checkInitialize(false);
    } catch (Throwable ignore) {
      return false;
    }
  }

  /** Compliance callback: registered AFTER TapInitializer reports success. */
  private static final TapTapComplianceCallback STATIC_COMPLIANCE_CALLBACK =
      (code, extras) -> runOnUiStatic(() ->
          handleStaticComplianceCallbackOnUi(code, extras));

  /**
   * Silently does nothing until the initializer is ready, so callers may invoke it early and
   * repeat it without harm beyond the repeated registration.
   */
  private static void registerStaticComplianceCallbackOnUi(String source) {
    if (!isTapInitializerReady()) return;
    try {
      TapTapCompliance.registerComplianceCallback(STATIC_COMPLIANCE_CALLBACK);
      if (!sComplianceCallbackRegistered) {
        sComplianceCallbackRegistered = true;
        Log.i(TAG, "Registered STATIC_COMPLIANCE_CALLBACK (" + source + ")");
      }
    } catch (Throwable t) {
      Log.w(TAG, "registerComplianceCallback failed at " + source + ": " + t.getMessage());
    }
  }

  /**
   * Cancels the poll first so it cannot report again after success, then sets both flags before
   * notifying so listeners that query readiness see it as complete.
   */
  private static void completeSdkInitSuccessOnUi(String source) {
    if (sActivePollRunnable != null) {
      MAIN_HANDLER.removeCallbacks(sActivePollRunnable);
      sActivePollRunnable = null;
    }
    sSdkInitStarted = true;
    sSdkReady = true;
    registerStaticComplianceCallbackOnUi("initReady:" + source);

    // The list is copied and cleared before the loop, so a listener that queues another request
    // does not change the iteration, and one throwing listener does not stop the others.
    List<SdkReadyListener> listeners = sPendingInitListeners;
    Log.i(TAG, "TapInitializer READY via " + source + " (pendingListeners=" + listeners.size() + ")");
    if (!listeners.isEmpty()) {
      List<SdkReadyListener> copy = new ArrayList<>(listeners);
      listeners.clear();
      for (SdkReadyListener listener : copy) {
        try {
          listener.onResult(true, "");
        } catch (Throwable t) {
          Log.w(TAG, "SdkReadyListener threw on success: " + t.getMessage());
        }
      }
    }
  }

  /**
   * Mirror of the success path: cancels the poll, resets the flags so the next ensureSdkReadyOnUi
   * issues a new init, and fails every queued listener with the same reason.
   */
  private static void completeSdkInitFailureOnUi(String reason) {
    if (sActivePollRunnable != null) {
      MAIN_HANDLER.removeCallbacks(sActivePollRunnable);
      sActivePollRunnable = null;
    }
    sSdkReady = false;
    // Allow retry on next ensureSdkReady(); SDK was never successfully initialized.
    sSdkInitStarted = false;
    sComplianceCallbackRegistered = false;

    List<SdkReadyListener> listeners = sPendingInitListeners;
    Log.w(TAG, "TapInitializer NOT ready: " + reason + " (pendingListeners=" + listeners.size() + ")");
    if (!listeners.isEmpty()) {
      List<SdkReadyListener> copy = new ArrayList<>(listeners);
      listeners.clear();
      for (SdkReadyListener listener : copy) {
        try {
          listener.onResult(false, reason);
        } catch (Throwable t) {
          Log.w(TAG, "SdkReadyListener threw on failure: " + t.getMessage());
        }
      }
    }
  }

  /**
   * Ensures TapTap SDK is initialized. Calls TapTapSdk.init only when no earlier call has succeeded
   * or is still in progress, and rebinds the compliance callback after initializer reports success.
   */
  private static void ensureSdkReadyOnUi(Context context, SdkReadyListener listener) {
    // Fast path that answers this listener alone; the compliance callback is re-registered because
    // registration is cheap and repeated on purpose.
    if (sSdkReady && isTapInitializerReady()) {
      registerStaticComplianceCallbackOnUi("fastPath");
      listener.onResult(true, "");
      return;
    }

    // An init was started earlier, possibly by another plugin instance, and the initializer is now
    // ready without having been completed here; completing it also flushes any older queued
    // listeners.
    if (sSdkInitStarted && isTapInitializerReady()) {
      sPendingInitListeners.add(listener);
      completeSdkInitSuccessOnUi("existingSessionReady");
      return;
    }

    // The listener is queued before the remaining branches so that whichever completion path runs
    // (poll, callback, failure or immediate success) resolves it.
    sPendingInitListeners.add(listener);

    // A started init that is still InProgress is joined by polling instead of calling init again;
    // any other state, including an unreadable one, is treated as stale and retried.
    if (sSdkInitStarted) {
      TapInitState current = null;
      try {
        current = TapTapSdkInitializer.Companion.getInitState();
      } catch (Throwable ignore) {}
      if (current instanceof TapInitState.InProgress) {
        Log.i(TAG, "TapTapSdk.init already in progress; awaiting TapInitState.Success");
        startReadinessPollingIfNeededOnUi();
        return;
      }
      // Stale/failed session; allow retry with a fresh init call.
      sSdkInitStarted = false;
    }

    // A null context fails every queued listener, not just this one, because all of them were
    // waiting on the same init.
    if (context == null) {
      completeSdkInitFailureOnUi("Android Context 尚未就绪");
      return;
    }
    Context applicationContext = context.getApplicationContext() != null
        ? context.getApplicationContext()
        : context;

    // The flags are set before calling init so that requests arriving while it runs are queued
    // behind it instead of starting another init.
    sSdkInitStarted = true;
    sSdkReady = false;
    sComplianceCallbackRegistered = false;

    try {
      // Adding the init callback is best effort; if it throws, the poll still detects success or
      // failure.
      TapTapSdkInitializer.Companion.addInitCallback(STATIC_INIT_CALLBACK);
    } catch (Throwable t) {
      Log.w(TAG, "addInitCallback warning: " + t.getMessage());
    }

    TapTapSdkOptions options = new TapTapSdkOptions(
        TAP_CLIENT_ID,
        TAP_CLIENT_TOKEN,
        0
    );
    TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);

    Log.i(TAG, "Calling TapTapSdk.init once per process (context="
        + applicationContext.getClass().getSimpleName() + ")");
    try {
      // A synchronous throw from init fails all queued listeners with the exception message, or
      // with a fixed text when the message is empty.
      TapTapSdk.init(applicationContext, options, complianceOptions);
    } catch (Throwable t) {
      completeSdkInitFailureOnUi(
          t.getMessage() != null && !t.getMessage().isEmpty()
              ? t.getMessage()
              : "TapSDK 初始化调用异常");
      return;
    }

    // Init may finish synchronously, in which case no poll is scheduled.
    if (isTapInitializerReady()) {
      completeSdkInitSuccessOnUi("syncImmediate");
      return;
    }

    startReadinessPollingIfNeededOnUi();
  }

  /**
   * Shared across all instances; both methods hop to the main thread before touching static state.
   */
  private static final TapInitCallback STATIC_INIT_CALLBACK = new TapInitCallback() {
    @Override
    public void onInitSuccess() {
      runOnUiStatic(() -> {
        // Success from the callback is accepted only if the checker also passes; otherwise the
        // running poll keeps waiting for it.
        if (isTapInitializerReady()) {
          completeSdkInitSuccessOnUi("TapInitCallback.onInitSuccess");
        }
      });
    }

    @Override
    public void onInitFail(int errorCode, String errorMessage) {
      // Uses the trimmed SDK message when it has text, otherwise a fixed text that includes the
      // error code.
      runOnUiStatic(() -> completeSdkInitFailureOnUi(
          errorMessage != null && !errorMessage.trim().isEmpty()
              ? errorMessage.trim()
              : "TapSDK 初始化失败 (" + errorCode + ")"));
    }
  };

  /**
   * Starts at most one poll; a later request that arrives while one runs relies on that poll, and
   * the timeout counts from the moment the first poll was scheduled.
   */
  private static void startReadinessPollingIfNeededOnUi() {
    if (sActivePollRunnable != null) return;
    final long startUptime = SystemClock.uptimeMillis();
    Runnable poll = new Runnable() {
      @Override
      public void run() {
        // A runnable that has been removed or replaced exits here without rescheduling.
        if (sActivePollRunnable != this) return;
        if (isTapInitializerReady()) {
          completeSdkInitSuccessOnUi(
              "poll+" + (SystemClock.uptimeMillis() - startUptime) + "ms");
          return;
        }

        try {
          TapInitState state = TapTapSdkInitializer.Companion.getInitState();
          // An explicit Failed state ends the wait before the timeout, using the SDK message or a
          // fallback built from the error code.
          if (state instanceof TapInitState.Failed) {
            TapInitState.Failed failed = (TapInitState.Failed) state;
            String msg = failed.getErrorMsg();
            completeSdkInitFailureOnUi(
                msg == null || msg.isEmpty()
                    ? "TapSDK 初始化失败 (" + failed.getErrorCode() + ")"
                    : msg);
            return;
          }
        } catch (Throwable ignore) {}

        long elapsed = SystemClock.uptimeMillis() - startUptime;
        // With 40 ms steps, the first check at or past 5000 ms elapsed fails every queued listener
        // with a timeout message that includes the elapsed time.
        if (elapsed >= INIT_TIMEOUT_MS) {
          completeSdkInitFailureOnUi(
              "TapSDK 初始化等待超时 (" + elapsed + "ms)，请检查网络后重试");
          return;
        }

        // The same runnable is posted again, so the identity check above still matches it.
        MAIN_HANDLER.postDelayed(this, INIT_POLL_INTERVAL_MS);
      }
    };
    sActivePollRunnable = poll;
    MAIN_HANDLER.postDelayed(poll, INIT_POLL_INTERVAL_MS);
  }

  // -------- Bridge plugin lifecycle --------

  @Override
  public void load() {
    super.load();
    // Binds this new instance for events, then releases any gates left by an earlier instance or
    // Activity.
    sActivePlugin = new WeakReference<>(this);
    runOnUiStatic(() -> clearStaleInFlightIfRecreatedOnUi(this));
    Log.i(TAG, "Plugin.load: bound active TapSdkBridgePlugin (sSdkReady=" + sSdkReady + ")");
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Rebinding on resume keeps compliance events going to the instance whose WebView is in the
    // foreground.
    sActivePlugin = new WeakReference<>(this);
  }

  @Override
  protected void handleOnDestroy() {
    // Unbinds only if no newer instance has already taken over.
    if (sActivePlugin.get() == this) {
      sActivePlugin = new WeakReference<>(null);
    }
    // If this instance owns the parked verification call, the call and all gates are dropped so
    // that the next instance's loginAndVerify is not reported as busy.
    runOnUiStatic(() -> {
      WeakReference<TapSdkBridgePlugin> owner = sPendingCallPluginRef;
      if (owner != null && owner.get() == this) {
        sPendingComplianceCall = null;
        sPendingCallPluginRef = null;
        sLoginInFlight = false;
        sComplianceStartupInFlight = false;
        sInFlightActivityRef = null;
        sInFlightStartUptimeMs = 0L;
      }
    });
    super.handleOnDestroy();
  }

  /**
   * Falls back to the Activity's application context when the plugin has no context of its own;
   * the result may still be null, which ensureSdkReadyOnUi reports as a failure.
   */
  private Context resolveContext() {
    Context context = getContext();
    if (context == null && getActivity() != null) {
      context = getActivity().getApplicationContext();
    }
    return context;
  }

  /**
   * JS listeners subscribe to this event name to receive every compliance result, including ones
   * with no pending call.
   */
  private void emitComplianceEvent(JSObject data) {
    notifyListeners("complianceEvent", data);
  }

  // -------- Helpers --------

  private static TapTapAccount safeGetCurrentAccountStatic() {
    // Returns null unless the SDK is ready, so account lookups never reach TapTapLogin before
    // init; any throw also yields null.
    if (!sSdkReady || !isTapInitializerReady()) return null;
    try {
      return TapTapLogin.getCurrentTapAccount();
    } catch (Throwable ignore) {
      return null;
    }
  }

  /**
   * Same readiness guard as the account lookup; errors from logout are ignored.
   */
  private static void safeLogoutLoginOnlyStatic() {
    if (!sSdkReady || !isTapInitializerReady()) return;
    try {
      TapTapLogin.logout();
    } catch (Throwable ignore) {}
  }

  /**
   * Returns the first key whose value is non-null, non-blank and not the text "null"; for
   * {"title": null, "key_title": " Hi "} with keys title and key_title, the result is "Hi", and
   * with no match it is "".
   */
  private static String extractExtraString(Map<String, ?> extras, String... keys) {
    if (extras == null || keys == null) return "";
    for (String key : keys) {
      Object v = extras.get(key);
      if (v == null) continue;
      String s = String.valueOf(v).trim();
      if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
    }
    return "";
  }

  /**
   * Turns compliance codes into stable reason strings for JS; an unlisted code such as 42 becomes
   * "COMPLIANCE_CODE_42".
   */
  private static String mapReason(int code) {
    switch (code) {
      case 500: return "LOGIN_SUCCESS";
      case 1000: return "EXITED";
      case 1001: return "SWITCH_ACCOUNT";
      case 9001: return "TOKEN_EXPIRED";
      case 9002: return "REAL_NAME_STOP";
      case 1030: return "PERIOD_RESTRICT";
      case 1050: return "DURATION_LIMIT";
      case 1095: return "OPEN_ALERT_TIP";
      case 1100: return "AGE_LIMIT";
      case 1200: return "INVALID_CLIENT_OR_NETWORK_ERROR";
      default: return "COMPLIANCE_CODE_" + code;
    }
  }

  /**
   * User-facing default text per code, used only when the callback extras carry no description.
   */
  private static String mapDefaultMessage(int code) {
    switch (code) {
      case 500: return "实名与防沉迷认证通过";
      case 1000: return "已退出实名防沉迷会话";
      case 1001: return "请登录新的 TapTap 账号并完成实名认证";
      case 9001: return "登录状态已过期，请重新登录 TapTap 账号";
      case 9002: return "需完成 TapTap 登录与实名认证方可进入画境";
      case 1030: return "当前为未成年人非可玩时段（仅周五、周六、周日及法定节假日 20:00–21:00 开放体验）";
      case 1050: return "今日未成年人可玩时长已耗尽，请注意休息";
      case 1095: return "适度游戏益脑，请合理安排游戏时间";
      case 1100: return "当前账号未满本游戏适龄要求（8+），暂无法进入体验";
      case 1200: return "防沉迷网络或客户端配置校验异常，请检查网络后重试";
      default: return "实名防沉迷状态更新（状态码 " + code + "）";
    }
  }

  /**
   * Static compliance result handler — runs on the UI thread and works even if the active
   * {@link TapSdkBridgePlugin} was recreated.
   */
  private static void handleStaticComplianceCallbackOnUi(int code, Map<String, ?> extras) {
    String reason = mapReason(code);
    TapTapAccount account = safeGetCurrentAccountStatic();
    // Each field prefers the live SDK account and falls back to the cached value, so the event
    // still carries identity when the account lookup returns null.
    String accountOpenId = account != null && account.getOpenId() != null && !account.getOpenId().isEmpty()
        ? account.getOpenId()
        : sActiveOpenId;
    String accountName = account != null && account.getName() != null && !account.getName().isEmpty()
        ? account.getName()
        : sActiveName;
    String accountAvatar = account != null && account.getAvatar() != null && !account.getAvatar().isEmpty()
        ? account.getAvatar()
        : sActiveAvatar;

    // Caches are updated only with non-empty values, so an empty field never wipes a known one
    // here.
    if (accountOpenId != null && !accountOpenId.isEmpty()) sActiveOpenId = accountOpenId;
    if (accountName != null && !accountName.isEmpty()) sActiveName = accountName;
    if (accountAvatar != null && !accountAvatar.isEmpty()) sActiveAvatar = accountAvatar;

    // For codes 1001 and 9001 the login session is ended and the cache cleared, but the event
    // payload still carries the identity captured above.
    if (code == 1001 || code == 9001) {
      safeLogoutLoginOnlyStatic();
      sActiveOpenId = "";
      sActiveName = "";
      sActiveAvatar = "";
    }

    String title = extractExtraString(extras, "title", "key_title");
    String subtitle = extractExtraString(extras, "description", "key_desc");
    String rawMessage = mapDefaultMessage(code);
    // A description from the extras wins over the default text, and it is also sent separately as
    // "description".
    String message = !subtitle.isEmpty() ? subtitle : rawMessage;

    JSObject data = new JSObject();
    // ok is true only for code 500, and cancelled only for code 9002.
    data.put("ok", code == 500);
    data.put("code", code);
    data.put("openId", accountOpenId != null ? accountOpenId : "");
    data.put("name", accountName != null ? accountName : "");
    data.put("reason", reason);
    data.put("message", message);
    data.put("cancelled", code == 9002);
    if (!title.isEmpty()) data.put("title", title);
    if (!subtitle.isEmpty()) data.put("description", subtitle);

    try {
      // remainingSeconds is added only when the SDK returns a non-negative value; any error omits
      // it.
      int remainingSeconds = TapTapCompliance.getRemainingTime();
      if (remainingSeconds >= 0) data.put("remainingSeconds", remainingSeconds);
    } catch (Throwable ignore) {}

    TapSdkBridgePlugin active = sActivePlugin.get();
    Log.i(TAG, "Compliance callback: code=" + code
        + " reason=" + reason
        + " openId=" + maskOpenId(accountOpenId)
        + " hasActivePlugin=" + (active != null)
        + " hasPendingCall=" + (sPendingComplianceCall != null));

    // The event goes to the current instance, which may differ from the instance that owns the
    // pending call.
    if (active != null) {
      try {
        active.emitComplianceEvent(data);
      } catch (Throwable t) {
        Log.w(TAG, "emitComplianceEvent failed: " + t.getMessage());
      }
    }

    // Code 1095 only triggers the event; gates and the pending call stay in place because
    // verification is still awaiting its final result.
    if (code == 1095) {
      return;
    }

    // Any other code ends the in-flight state before the parked call is resolved with the same
    // payload as the event.
    sComplianceStartupInFlight = false;
    sLoginInFlight = false;
    sInFlightActivityRef = null;
    sInFlightStartUptimeMs = 0L;

    // The field is cleared before resolve so that a throwing resolve cannot leave the call parked.
    PluginCall pending = sPendingComplianceCall;
    if (pending != null) {
      sPendingComplianceCall = null;
      sPendingCallPluginRef = null;
      try {
        pending.resolve(data);
      } catch (Throwable t) {
        Log.w(TAG, "Resolving pendingComplianceCall failed: " + t.getMessage());
      }
    }
  }

  private void startComplianceCheckOnUi(Activity activity, String openId, PluginCall call) {
    // A second startup while one runs answers at once with code -3 and busy, leaving the first
    // call parked.
    if (sComplianceStartupInFlight) {
      JSObject busy = new JSObject();
      busy.put("ok", false);
      busy.put("code", -3);
      busy.put("busy", true);
      busy.put("openId", openId);
      busy.put("name", sActiveName);
      busy.put("reason", "IN_PROGRESS");
      busy.put("message", "实名防沉迷认证进行中，请稍候…");
      call.resolve(busy);
      return;
    }

    // The callback is registered before startup so that an early result is not missed.
    registerStaticComplianceCallbackOnUi("preStartup");
    // State is set before startup because the SDK callback goes through runOnUiStatic and, on the
    // main thread, may resolve the call before startup returns.
    sComplianceStartupInFlight = true;
    sInFlightStartUptimeMs = SystemClock.uptimeMillis();
    sInFlightActivityRef = new WeakReference<>(activity);
    sPendingComplianceCall = call;
    sPendingCallPluginRef = new WeakReference<>(this);

    Log.i(TAG, "Starting TapTapCompliance.startup(activity="
        + activity.getClass().getSimpleName() + ", openId=" + maskOpenId(openId) + ")");
    try {
      TapTapCompliance.startup(activity, openId);
    } catch (Throwable t) {
      // On a throw, the gates are rolled back and the call is resolved with code 1200 and reason
      // STARTUP_EXCEPTION.
      Log.e(TAG, "TapTapCompliance.startup threw exception", t);
      sComplianceStartupInFlight = false;
      sInFlightActivityRef = null;
      sInFlightStartUptimeMs = 0L;
      sPendingComplianceCall = null;
      sPendingCallPluginRef = null;
      JSObject error = new JSObject();
      error.put("ok", false);
      error.put("code", 1200);
      error.put("openId", openId);
      error.put("name", sActiveName);
      error.put("reason", "STARTUP_EXCEPTION");
      error.put("message", t.getMessage() != null ? t.getMessage() : "启动防沉迷认证失败，请重试");
      call.resolve(error);
    }
  }

  @PluginMethod
  public void getConfigStatus(PluginCall call) {
    // Reads the flags directly without a main-thread hop; initialized needs both the local flag
    // and a live initializer check, and configured is always true.
    JSObject ret = new JSObject();
    ret.put("configured", true);
    ret.put("initStarted", sSdkInitStarted);
    ret.put("initialized", sSdkReady && isTapInitializerReady());
    ret.put("pluginVersion", PLUGIN_VERSION);
    call.resolve(ret);
  }

  @PluginMethod
  public void initSdk(PluginCall call) {
    // The whole body runs on the main thread and rebinds this instance before starting or joining
    // init.
    runOnUiStatic(() -> {
      sActivePlugin = new WeakReference<>(this);
      clearStaleInFlightIfRecreatedOnUi(this);
      Context context = resolveContext();
      // The listener may run right away or later, after the poll or the init callback settles.
      ensureSdkReadyOnUi(context, (ok, message) -> {
        JSObject data = new JSObject();
        if (!ok) {
          data.put("ok", false);
          data.put("initialized", false);
          data.put("loggedIn", false);
          data.put("openId", "");
          data.put("name", "");
          data.put("avatar", "");
          data.put("message", message.isEmpty() ? "TapSDK 初始化失败" : message);
          call.resolve(data);
          return;
        }

        // loggedIn needs a non-empty openId, while name and avatar may be filled even when
        // loggedIn is false.
        TapTapAccount account = safeGetCurrentAccountStatic();
        boolean loggedIn = account != null && account.getOpenId() != null && !account.getOpenId().isEmpty();
        String openId = loggedIn ? account.getOpenId() : "";
        String name = account != null && account.getName() != null ? account.getName() : "";
        String avatar = account != null && account.getAvatar() != null ? account.getAvatar() : "";
        // The cache is refreshed only when an account is logged in, so a logged-out result keeps
        // the earlier cached identity.
        if (loggedIn) {
          sActiveOpenId = openId;
          sActiveName = name;
          sActiveAvatar = avatar;
        }
        Log.i(TAG, "initSdk complete: loggedIn=" + loggedIn + " openId=" + maskOpenId(openId)
            + " name=" + (name.isEmpty() ? "<empty>" : name));

        data.put("ok", true);
        data.put("initialized", true);
        data.put("loggedIn", loggedIn);
        data.put("openId", openId);
        data.put("name", name);
        data.put("avatar", avatar);
        call.resolve(data);
      });
    });
  }

  @PluginMethod
  public void getAccount(PluginCall call) {
    // Does not start init: before the SDK is ready it reports loggedIn false with ok still true.
    runOnUiStatic(() -> {
      sActivePlugin = new WeakReference<>(this);
      JSObject data = new JSObject();
      TapTapAccount account = safeGetCurrentAccountStatic();
      boolean loggedIn = account != null && account.getOpenId() != null && !account.getOpenId().isEmpty();
      String openId = loggedIn ? account.getOpenId() : "";
      String name = account != null && account.getName() != null ? account.getName() : "";
      String avatar = account != null && account.getAvatar() != null ? account.getAvatar() : "";

      if (loggedIn) {
        sActiveOpenId = openId;
        sActiveName = name;
        sActiveAvatar = avatar;
      }

      Log.i(TAG, "getAccount: sdkReady=" + sSdkReady + " loggedIn=" + loggedIn
          + " openId=" + maskOpenId(openId));

      data.put("ok", true);
      data.put("loggedIn", loggedIn);
      data.put("openId", openId);
      data.put("name", name);
      data.put("avatar", avatar);
      call.resolve(data);
    });
  }

  @PluginMethod
  public void loginAndVerify(PluginCall call) {
    runOnUiStatic(() -> {
      sActivePlugin = new WeakReference<>(this);
      clearStaleInFlightIfRecreatedOnUi(this);

      Activity foregroundActivity = getActivity();
      // The first Activity check runs before init so that nothing is queued when the UI cannot
      // host a login.
      if (foregroundActivity == null || foregroundActivity.isFinishing() || foregroundActivity.isDestroyed()) {
        JSObject error = new JSObject();
        error.put("ok", false);
        error.put("code", -2);
        error.put("openId", "");
        error.put("name", "");
        error.put("reason", "ACTIVITY_UNAVAILABLE");
        error.put("message", "当前界面尚未就绪，请稍后重试");
        call.resolve(error);
        return;
      }

      // A force value of true lets this call override a busy verification instead of getting an
      // IN_PROGRESS answer.
      boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));

      ensureSdkReadyOnUi(resolveContext(), (ok, message) -> {
        if (!ok) {
          JSObject error = new JSObject();
          error.put("ok", false);
          error.put("code", -2);
          error.put("openId", "");
          error.put("name", "");
          error.put("reason", "INIT_FAILED");
          error.put("message", message.isEmpty() ? "TapSDK 初始化失败，请重试" : message);
          call.resolve(error);
          return;
        }

        // The Activity is checked again because init may finish after the Activity has changed;
        // the plugin's current Activity is preferred over the one captured earlier.
        Activity currentActivity = getActivity() != null ? getActivity() : foregroundActivity;
        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
          JSObject error = new JSObject();
          error.put("ok", false);
          error.put("code", -2);
          error.put("openId", "");
          error.put("name", "");
          error.put("reason", "ACTIVITY_UNAVAILABLE");
          error.put("message", "当前界面尚未就绪，请稍后重试");
          call.resolve(error);
          return;
        }

        boolean flightBusy = sLoginInFlight || sComplianceStartupInFlight;
        if (flightBusy) {
          // Stale requires all three: at least 15000 ms elapsed, the Activity has window focus,
          // and no known compliance dialog is showing. For example, 20000 ms with focus and no
          // dialog resets, while 20000 ms with a dialog showing returns busy.
          long elapsed = sInFlightStartUptimeMs > 0
              ? SystemClock.uptimeMillis() - sInFlightStartUptimeMs
              : 0;
          boolean hasDialog = hasShowingComplianceDialog(currentActivity);
          boolean stale = elapsed >= STALE_IN_FLIGHT_MS
              && currentActivity.hasWindowFocus()
              && !hasDialog;

          // A reset first resolves the previously parked call with RESET, then this call carries
          // on as a fresh attempt.
          if (force || stale) {
            Log.w(TAG, "Resetting stale in-flight verification before retry"
                + " (force=" + force + ", elapsedMs=" + elapsed + ", hasDialog=" + hasDialog + ")");
            sLoginInFlight = false;
            sComplianceStartupInFlight = false;
            sInFlightActivityRef = null;
            sInFlightStartUptimeMs = 0;
            resolvePendingComplianceAsResetOnUi();
          } else {
            Log.i(TAG, "loginAndVerify already in flight (elapsedMs=" + elapsed
                + ", hasDialog=" + hasDialog + ")");
            JSObject busy = new JSObject();
            busy.put("ok", false);
            busy.put("code", -3);
            busy.put("busy", true);
            busy.put("openId", sActiveOpenId);
            busy.put("name", sActiveName);
            busy.put("reason", "IN_PROGRESS");
            busy.put("message", "正在进行 TapTap 登录与实名认证，请稍候…");
            call.resolve(busy);
            return;
          }
        }

        // A cached SDK account skips the login UI and goes straight to compliance startup with its
        // openId.
        TapTapAccount account = safeGetCurrentAccountStatic();
        if (account != null && account.getOpenId() != null && !account.getOpenId().isEmpty()) {
          sActiveOpenId = account.getOpenId();
          sActiveName = account.getName() != null ? account.getName() : "";
          sActiveAvatar = account.getAvatar() != null ? account.getAvatar() : "";
          Log.i(TAG, "Existing TapTap account found (openId=" + maskOpenId(sActiveOpenId)
              + "); proceeding to compliance startup");
          startComplianceCheckOnUi(currentActivity, sActiveOpenId, call);
          return;
        }

        // The login gate is set before launching the login UI; its callbacks clear it on every
        // outcome.
        sLoginInFlight = true;
        sInFlightStartUptimeMs = SystemClock.uptimeMillis();
        sInFlightActivityRef = new WeakReference<>(currentActivity);

        Log.i(TAG, "No cached TapTap account; launching TapTapLogin.loginWithScopes");
        try {
          TapTapLogin.loginWithScopes(currentActivity, new String[] { "public_profile" },
              new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount result) {
                  runOnUiStatic(() -> {
                    sLoginInFlight = false;
                    // A null login result falls back to the SDK's current account.
                    TapTapAccount loginAccount = result != null ? result : safeGetCurrentAccountStatic();
                    String openId = loginAccount != null ? loginAccount.getOpenId() : null;
                    String name = loginAccount != null && loginAccount.getName() != null
                        ? loginAccount.getName() : "";
                    String avatar = loginAccount != null && loginAccount.getAvatar() != null
                        ? loginAccount.getAvatar() : "";
                    if (openId != null && !openId.isEmpty()) {
                      // Startup runs on the latest active instance, so that instance becomes the
                      // owner of the parked call and is the one checked on destroy.
                      TapSdkBridgePlugin active = sActivePlugin.get() != null
                          ? sActivePlugin.get() : TapSdkBridgePlugin.this;
                      sActiveOpenId = openId;
                      sActiveName = name;
                      sActiveAvatar = avatar;
                      Log.i(TAG, "TapTapLogin onSuccess: openId=" + maskOpenId(openId) + " name=" + name);
                      active.startComplianceCheckOnUi(
                          active.getActivity() != null ? active.getActivity() : currentActivity,
                          openId,
                          call);
                    } else {
                      // Without an openId compliance cannot start, so the gate timing is cleared
                      // and the call fails with EMPTY_OPEN_ID.
                      sInFlightActivityRef = null;
                      sInFlightStartUptimeMs = 0;
                      Log.w(TAG, "TapTapLogin onSuccess returned empty openId");
                      JSObject err = new JSObject();
                      err.put("ok", false);
                      err.put("code", -2);
                      err.put("openId", "");
                      err.put("name", "");
                      err.put("reason", "EMPTY_OPEN_ID");
                      err.put("message", "未能获取 TapTap 账号标识，请重试");
                      call.resolve(err);
                    }
                  });
                }

                @Override
                public void onCancel() {
                  runOnUiStatic(() -> {
                    sLoginInFlight = false;
                    sInFlightActivityRef = null;
                    sInFlightStartUptimeMs = 0;
                    Log.i(TAG, "TapTapLogin onCancel");
                    JSObject err = new JSObject();
                    err.put("ok", false);
                    // A user cancel is reported as code -1 with cancelled true, distinct from the
                    // code -2 used for failures.
                    err.put("code", -1);
                    err.put("cancelled", true);
                    err.put("openId", "");
                    err.put("name", "");
                    err.put("reason", "LOGIN_CANCELLED");
                    err.put("message", "需完成 TapTap 登录与实名认证方可进入画境");
                    call.resolve(err);
                  });
                }

                @Override
                public void onFail(TapTapException exception) {
                  runOnUiStatic(() -> {
                    sLoginInFlight = false;
                    sInFlightActivityRef = null;
                    sInFlightStartUptimeMs = 0;
                    Log.w(TAG, "TapTapLogin onFail: " + exception.getMessage());
                    JSObject err = new JSObject();
                    err.put("ok", false);
                    err.put("code", -2);
                    err.put("cancelled", false);
                    err.put("openId", "");
                    err.put("name", "");
                    err.put("reason", "LOGIN_FAILED");
                    // The SDK failure message is passed through when present, otherwise a fixed
                    // network hint.
                    err.put("message", exception.getMessage() != null && !exception.getMessage().isEmpty()
                        ? exception.getMessage()
                        : "TapTap 登录未完成，请检查网络后重试");
                    call.resolve(err);
                  });
                }
              });
        } catch (Throwable t) {
          // A synchronous throw from the login launch rolls back the gate and resolves with
          // LOGIN_EXCEPTION.
          Log.e(TAG, "TapTapLogin.loginWithScopes threw exception", t);
          sLoginInFlight = false;
          sInFlightActivityRef = null;
          sInFlightStartUptimeMs = 0;
          JSObject error = new JSObject();
          error.put("ok", false);
          error.put("code", -2);
          error.put("cancelled", false);
          error.put("openId", "");
          error.put("name", "");
          error.put("reason", "LOGIN_EXCEPTION");
          error.put("message", t.getMessage() != null ? t.getMessage() : "唤起 TapTap 登录失败，请重试");
          call.resolve(error);
        }
      });
    });
  }

  // -------- Reset in-flight (JS safety hatch) --------

  @PluginMethod
  public void resetInFlight(PluginCall call) {
    // Unconditional reset from JS: all gates are cleared and any parked call is settled with RESET
    // before this call returns ok.
    runOnUiStatic(() -> {
      sActivePlugin = new WeakReference<>(this);
      Log.i(TAG, "resetInFlight requested from JS");
      sLoginInFlight = false;
      sComplianceStartupInFlight = false;
      sInFlightActivityRef = null;
      sInFlightStartUptimeMs = 0;
      resolvePendingComplianceAsResetOnUi();
      JSObject ret = new JSObject();
      ret.put("ok", true);
      call.resolve(ret);
    });
  }

  /** Answers the pending verification that a reset drops, so that its JS promise settles. */
  private static void resolvePendingComplianceAsResetOnUi() {
    // The field is cleared before resolving, so the call cannot be resolved twice even if resolve
    // throws.
    PluginCall pending = sPendingComplianceCall;
    sPendingComplianceCall = null;
    sPendingCallPluginRef = null;
    if (pending == null) return;
    JSObject reset = new JSObject();
    reset.put("ok", false);
    reset.put("code", -1);
    reset.put("cancelled", true);
    reset.put("openId", sActiveOpenId);
    reset.put("name", sActiveName);
    reset.put("reason", "RESET");
    reset.put("message", "核验已重置，请重新核验");
    try {
      pending.resolve(reset);
    } catch (Throwable ignore) {}
  }

  /**
   * Checks only the fragment tags listed in COMPLIANCE_DIALOG_TAGS through the framework
   * FragmentManager, and returns true as soon as one of them is a DialogFragment with a showing
   * dialog.
   */
  private static boolean hasShowingComplianceDialog(Activity activity) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
    try {
      FragmentManager fm = activity.getFragmentManager();
      if (fm == null) return false;
      for (String tag : COMPLIANCE_DIALOG_TAGS) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
          Dialog dialog = ((DialogFragment) fragment).getDialog();
          if (dialog != null && dialog.isShowing()) return true;
        }
      }
    } catch (Throwable ignore) {
      // Heuristic only; any failure counts as no dialog showing.
    }
    return false;
  }

  /**
   * If the host Activity was destroyed/recreated, release orphaned locks that still point at a
   * dead Activity/Plugin pair so the next verification attempt can proceed.
   */
  private static void clearStaleInFlightIfRecreatedOnUi(TapSdkBridgePlugin incomingPlugin) {
    // An owner whose reference has been collected reads as null here, so it does not count as
    // replaced.
    TapSdkBridgePlugin pendingOwner = sPendingCallPluginRef != null ? sPendingCallPluginRef.get() : null;
    Activity refActivity = sInFlightActivityRef != null ? sInFlightActivityRef.get() : null;
    Activity currentActivity = incomingPlugin.getActivity();
    boolean ownerReplaced = pendingOwner != null && pendingOwner != incomingPlugin;
    // The recorded Activity counts as dead if it is finishing or destroyed, or if it differs from
    // the incoming plugin's current Activity.
    boolean activityDead = refActivity != null && (refActivity.isFinishing()
        || refActivity.isDestroyed()
        || (currentActivity != null && refActivity != currentActivity));

    // Nothing happens unless a gate is set and either the owner or the Activity has changed.
    if (!(sLoginInFlight || sComplianceStartupInFlight) || !(ownerReplaced || activityDead)) {
      return;
    }

    Log.i(TAG, "Clearing orphaned in-flight state after Activity/Plugin recreation"
        + " (pluginReplaced=" + ownerReplaced + ", activityDeadOrChanged=" + activityDead + ")");
    sLoginInFlight = false;
    sComplianceStartupInFlight = false;
    sInFlightActivityRef = null;
    sInFlightStartUptimeMs = 0;

    // An orphaned call is resolved with ACTIVITY_RECREATED so that its JS promise settles instead
    // of waiting forever.
    PluginCall orphan = sPendingComplianceCall;
    if (orphan != null) {
      sPendingComplianceCall = null;
      sPendingCallPluginRef = null;
      try {
        JSObject stale = new JSObject();
        stale.put("ok", false);
        stale.put("code", -1);
        stale.put("cancelled", true);
        stale.put("openId", sActiveOpenId);
        stale.put("name", sActiveName);
        stale.put("reason", "ACTIVITY_RECREATED");
        stale.put("message", "界面已重新加载，请重新核验");
        orphan.resolve(stale);
      } catch (Throwable ignore) {}
    }
  }

  // -------- Lifecycle / logout --------

  @PluginMethod
  public void logoutAccount(PluginCall call) {
    // Clears gates and identity even when the SDK is not ready; any parked verification is
    // resolved with code 1000 and reason EXITED.
    runOnUiStatic(() -> {
      sActivePlugin = new WeakReference<>(this);
      sLoginInFlight = false;
      sComplianceStartupInFlight = false;
      sInFlightActivityRef = null;
      sInFlightStartUptimeMs = 0;

      PluginCall pendingCompliance = sPendingComplianceCall;
      if (pendingCompliance != null) {
        sPendingComplianceCall = null;
        sPendingCallPluginRef = null;
        JSObject ret = new JSObject();
        ret.put("ok", false);
        ret.put("code", 1000);
        ret.put("cancelled", true);
        ret.put("openId", "");
        ret.put("name", "");
        ret.put("reason", "EXITED");
        ret.put("message", "已退出当前 TapTap 账号");
        try {
          pendingCompliance.resolve(ret);
        } catch (Throwable ignore) {}
      }

      sActiveOpenId = "";
      sActiveName = "";
      sActiveAvatar = "";

      // Compliance exit and login logout are called only once the SDK is ready, each with its own
      // error swallowed so one failing does not skip the other.
      if (sSdkReady && isTapInitializerReady()) {
        try {
          TapTapCompliance.exit();
        } catch (Throwable ignore) {}
        try {
          TapTapLogin.logout();
        } catch (Throwable ignore) {}
      }

      Log.i(TAG, "logoutAccount complete");
      JSObject ret = new JSObject();
      ret.put("ok", true);
      call.resolve(ret);
    });
  }
}
