// Stand-in for the TapTap SDK (no registry serves it): init reaches no server; it succeeds on the
// main looper, as the SDK answers from its own threads, unless a test or the start said it fails.
package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.TapTapSdkInitializer;
import com.taptap.sdk.initializer.api.TapInitState;

public final class TapTapSdk {
  private static TapInitState.Failed nextFailure;

  private TapTapSdk() {}

  /** Stand-in setting: the next init fails with this code and message, as it does offline. */
  public static synchronized void failNextInit(int code, String message) {
    nextFailure = new TapInitState.Failed(code, message);
  }

  public static synchronized void init(
      Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
    TapInitState result = nextFailure != null ? nextFailure : new TapInitState.Success();
    nextFailure = null;
    TapTapSdkInitializer.Companion.setInitState(new TapInitState.InProgress());
    new Handler(Looper.getMainLooper()).post(
        () -> TapTapSdkInitializer.Companion.setInitState(result));
  }
}
