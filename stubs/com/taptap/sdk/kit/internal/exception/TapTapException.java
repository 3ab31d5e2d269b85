// Stand-in for the TapTap SDK (no registry serves it): why a login failed.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
  public TapTapException(String message) {
    super(message);
  }
}
