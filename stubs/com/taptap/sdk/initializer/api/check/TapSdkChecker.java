// Stand-in for the TapTap SDK (no registry serves it): whether the SDK is ready to use.
package com.taptap.sdk.initializer.api.check;

import com.taptap.sdk.initializer.TapTapSdkInitializer;
import com.taptap.sdk.initializer.api.TapInitState;

public final class TapSdkChecker {
  public static final TapSdkChecker INSTANCE = new TapSdkChecker();

  private TapSdkChecker() {}

  /** True only once an init has succeeded. */
  public boolean checkInitialize(boolean report) {
    return TapTapSdkInitializer.Companion.getInitState() instanceof TapInitState.Success;
  }
}
