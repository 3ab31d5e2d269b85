// Stand-in for the TapTap SDK (no registry serves it): told how an init ended.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
  void onInitSuccess();

  void onInitFail(int errorCode, String errorMessage);
}
