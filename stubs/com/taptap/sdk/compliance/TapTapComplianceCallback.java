// Stand-in for the TapTap SDK (no registry serves it): told each compliance result.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
  void onComplianceResult(int code, Map<String, ?> extras);
}
