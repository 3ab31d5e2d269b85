// Stand-in for the TapTap SDK (no registry serves it): the states of an init.
package com.taptap.sdk.initializer.api;

public abstract class TapInitState {
  public static final class InProgress extends TapInitState {}

  public static final class Success extends TapInitState {}

  public static final class Failed extends TapInitState {
    private final int errorCode;
    private final String errorMsg;

    public Failed(int errorCode, String errorMsg) {
      this.errorCode = errorCode;
      this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
      return errorCode;
    }

    public String getErrorMsg() {
      return errorMsg;
    }
  }
}
