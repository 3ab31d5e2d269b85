package com.dorvotor.game;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The start, with Robolectric as MainActivity's host: see the README. Sets the TapTap stand-in from
 * -D properties, launches MainActivity, listens for complianceEvent, posts the calls of -Dcalls as
 * the web page does and prints every message that native code sends to JS, one a line, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void run() {
    String account = System.getProperty("taptap.account");
    if (account != null) {
      String[] parts = account.split(":", 2);
      TapTapLogin.setPersonAtPrompt(
          new TapTapAccount(parts[0], parts.length > 1 ? parts[1] : "", ""));
    }
    TapTapLogin.setFailure(System.getProperty("taptap.loginFail"));
    String initFail = System.getProperty("taptap.initFail");
    if (initFail != null) {
      String[] parts = initFail.split(":", 2);
      TapTapSdk.failNextInit(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
    }
    TapTapCompliance.setRemainingTime(Integer.getInteger("taptap.remaining", -1));
    // Each answer: code[:title[:description]]
    String[] answers = System.getProperty("taptap.compliance", "").split(",");
    int[] codes = new int[answers[0].isEmpty() ? 0 : answers.length];
    Map<Integer, Map<String, String>> extras = new HashMap<>();
    for (int i = 0; i < codes.length; i++) {
      String[] parts = answers[i].split(":", 3);
      codes[i] = Integer.parseInt(parts[0].trim());
      if (parts.length > 1) {
        Map<String, String> extra = new HashMap<>();
        extra.put("title", parts[1]);
        if (parts.length > 2) extra.put("description", parts[2]);
        extras.put(codes[i], extra);
      }
    }
    TapTapCompliance.setAnswers(codes);
    extras.forEach(TapTapCompliance::setExtras);

    AppHost host = AppHost.launch();
    host.post("addListener", "{\"eventName\":\"complianceEvent\"}");
    for (String call : System.getProperty("calls", "getConfigStatus").split(";")) {
      String[] parts = call.trim().split("\\s+", 2);
      String callbackId = host.post(parts[0], parts.length > 1 ? parts[1] : null);
      try {
        host.await(callbackId);
      } catch (AssertionError unanswered) {
        // A call may stay open (a verification that only notified): go on with the next.
      }
    }
    host.pause();
    host.messages().forEach(System.out::println);
  }
}
