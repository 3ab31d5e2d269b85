// Stand-in for the TapTap SDK (no registry serves it): holds the init state and the init callbacks.
package com.taptap.sdk.initializer;

import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.initializer.api.TapInitState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapSdkInitializer {
  public static final Companion Companion = new Companion();

  private static volatile TapInitState state;
  private static final List<TapInitCallback> callbacks = new CopyOnWriteArrayList<>();

  private TapTapSdkInitializer() {}

  public static final class Companion {
    private Companion() {}

    /** Null before any init. */
    public TapInitState getInitState() {
      return state;
    }

    public void addInitCallback(TapInitCallback callback) {
      if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /** Called by TapTapSdk.init as the init moves on. */
    public void setInitState(TapInitState newState) {
      state = newState;
      if (newState instanceof TapInitState.Success) {
        for (TapInitCallback callback : callbacks) callback.onInitSuccess();
      } else if (newState instanceof TapInitState.Failed) {
        TapInitState.Failed failed = (TapInitState.Failed) newState;
        for (TapInitCallback callback : callbacks) {
          callback.onInitFail(failed.getErrorCode(), failed.getErrorMsg());
        }
      }
    }
  }
}
