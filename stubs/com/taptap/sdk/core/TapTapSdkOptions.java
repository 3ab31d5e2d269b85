// Stand-in for the TapTap SDK (no registry serves it): the options that init takes, unused here.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
  public TapTapSdkOptions(String clientId, String clientToken, int option) {}
}
