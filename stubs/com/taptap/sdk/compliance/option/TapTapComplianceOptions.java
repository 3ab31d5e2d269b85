// Stand-in for the TapTap SDK (no registry serves it): the compliance options that init takes, unused here.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
  public TapTapComplianceOptions(boolean first, boolean second) {}
}
