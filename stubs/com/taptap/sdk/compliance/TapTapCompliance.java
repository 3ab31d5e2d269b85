// Stand-in for the TapTap SDK (no registry serves it): the real-name and anti-addiction check asks
// no server; startup answers the codes (with their extras) that a test or the start set, in order.
// With none set it answers 9002: verification not completed.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TapTapCompliance {
  private static int[] answers = new int[0];
  private static final Map<Integer, Map<String, ?>> extrasByCode = new HashMap<>();
  private static int remainingSeconds = -1;
  private static volatile TapTapComplianceCallback callback;
  private static volatile String sessionOpenId;

  private TapTapCompliance() {}

  /** Stand-in setting: the codes that each startup answers, in order; clears the extras. */
  public static synchronized void setAnswers(int... codes) {
    answers = codes.clone();
    extrasByCode.clear();
  }

  /** Stand-in setting: the extras (title, description) that go with a code. */
  public static synchronized void setExtras(int code, Map<String, ?> extras) {
    extrasByCode.put(code, extras);
  }

  /** Stand-in setting: the seconds left in a session (negative: none). */
  public static synchronized void setRemainingTime(int seconds) {
    remainingSeconds = seconds;
  }

  public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
    callback = complianceCallback;
  }

  public static synchronized void startup(Activity activity, String openId) {
    sessionOpenId = openId;
    Handler main = new Handler(Looper.getMainLooper());
    int[] codes = answers.length > 0 ? answers : new int[] { 9002 };
    for (int code : codes) {
      Map<String, ?> extras = extrasByCode.get(code);
      main.post(() -> {
        TapTapComplianceCallback target = callback;
        if (target != null) target.onComplianceResult(code, extras);
      });
    }
  }

  public static void exit() {
    sessionOpenId = null;
  }

  /** The seconds set for the running session; -1 with no session or none set. */
  public static synchronized int getRemainingTime() {
    return sessionOpenId != null ? remainingSeconds : -1;
  }
}
