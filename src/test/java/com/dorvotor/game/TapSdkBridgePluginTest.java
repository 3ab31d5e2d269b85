/*
 * Drives TapSdkBridge through AppHost as the web page does, checking its answers and the
 * complianceEvent sent to listeners. The TapTap classes answer on the main looper from static
 * settings: who signs in at the prompt, whether login fails, and the compliance codes startup
 * delivers in order. Each test starts initialized and logged out, sets those, then posts calls. A
 * verification held pending by a notify-only code shows how busy, forced, reset, logged-out,
 * recreated and stale cases end it.
 */
package com.dorvotor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TapSdkBridgePluginTest {
  private AppHost host;

  /**
   * Those settings are static, so each is cleared before launch: nobody at the prompt means login
   * is cancelled, and no answers make startup answer 9002; the logout and reset calls then end
   * whatever a prior test left.
   */
  @Before
  public void startLoggedOut() {
    TapTapLogin.setPersonAtPrompt(null);
    TapTapLogin.setFailure(null);
    TapTapCompliance.setAnswers();
    host = AppHost.launch();
    host.call("initSdk");
    host.call("logoutAccount");
    host.call("resetInFlight");
  }

  private void signInAs(String openId, String name) {
    TapTapLogin.setPersonAtPrompt(new TapTapAccount(openId, name, ""));
  }

  /**
   * Replaces the codes so startup answers just this one, then waits; the login before it still
   * depends on the person at the prompt.
   */
  private JSObject verify(int code) {
    TapTapCompliance.setAnswers(code);
    return host.call("loginAndVerify");
  }

  /** Starts a verification that the check only notifies of (1095), so it stays in flight. */
  private String verificationInFlight() {
    signInAs("open-1", "Ann");
    String listener = host.post("addListener", "{\"eventName\":\"complianceEvent\"}");
    TapTapCompliance.setAnswers(1095);
    String callbackId = host.post("loginAndVerify", null);
    // Waits for the listener's 1095 event, not the call, which gets no answer; on return the check
    // has run and the verification is pending.
    host.await(listener);
    return callbackId;
  }

  @Test
  public void getConfigStatusAfterInit() throws Exception {
    JSObject status = host.call("getConfigStatus");
    assertEquals("1.1.1", status.getString("pluginVersion"));
    assertTrue(status.getBoolean("initStarted"));
    assertTrue(status.getBoolean("initialized"));
  }

  @Test
  public void initSdkAnswersInitializedAndLoggedOut() throws Exception {
    JSObject init = host.call("initSdk");
    assertTrue(init.getBoolean("ok"));
    assertTrue(init.getBoolean("initialized"));
    assertFalse(init.getBoolean("loggedIn"));
  }

  @Test
  public void getAccountAfterLogin() throws Exception {
    signInAs("open-1", "Ann");
    // Signs in as open-1 with compliance answering 500, so getAccount reports that account.
    verify(500);
    JSObject account = host.call("getAccount");
    assertTrue(account.getBoolean("loggedIn"));
    assertEquals("open-1", account.getString("openId"));
    assertEquals("Ann", account.getString("name"));
  }

  @Test
  public void loginAndVerifyResolvesWithTheComplianceResult() throws Exception {
    signInAs("open-1", "Ann");
    JSObject result = verify(500);
    assertTrue(result.getBoolean("ok"));
    assertEquals(500, result.getInt("code"));
    assertEquals("LOGIN_SUCCESS", result.getString("reason"));
  }

  @Test
  public void complianceEventReachesJsListeners() throws Exception {
    signInAs("open-1", "Ann");
    String listener = host.post("addListener", "{\"eventName\":\"complianceEvent\"}");
    verify(500);
    // A listener's messages are its events; the first is this verification's.
    JSObject event = host.answers(listener).get(0);
    assertEquals(500, event.getInt("code"));
    assertEquals("LOGIN_SUCCESS", event.getString("reason"));
  }

  @Test
  public void resetInFlightLetsANewVerificationStart() throws Exception {
    String pending = verificationInFlight();
    assertTrue(host.call("resetInFlight").getBoolean("ok"));
    // The reset itself answers the pending call, and a new verification is then no longer refused.
    assertEquals("RESET", host.await(pending).getString("reason"));
    assertEquals(500, verify(500).getInt("code"));
  }

  @Test
  public void logoutAccountEndsAPendingVerification() throws Exception {
    String pending = verificationInFlight();
    assertTrue(host.call("logoutAccount").getBoolean("ok"));
    JSObject ended = host.await(pending);
    assertEquals(1000, ended.getInt("code"));
    assertEquals("EXITED", ended.getString("reason"));
    assertFalse(host.call("getAccount").getBoolean("loggedIn"));
  }

  @Test
  public void aRecreatedActivityIsNotBlockedByTheDestroyedOnesVerification() throws Exception {
    // The pending verification belongs to the activity that recreate destroys; the person at the
    // prompt stays set, so the new activity's verify can log in.
    verificationInFlight();
    host.recreate();
    assertEquals(500, verify(500).getInt("code"));
  }

  @Test
  public void aSecondVerificationIsBusyUntilForcedOrStale() throws Exception {
    String first = verificationInFlight();
    // Without force a second call is refused at once with -3, while the first stays pending.
    JSObject busy = host.call("loginAndVerify");
    assertEquals(-3, busy.getInt("code"));
    assertEquals("IN_PROGRESS", busy.getString("reason"));
    TapTapCompliance.setAnswers(500);
    // Force starts the new check and answers the first call with cancelled true.
    assertEquals(500, host.call("loginAndVerify", "{\"force\":true}").getInt("code"));
    assertTrue(host.await(first).getBoolean("cancelled"));

    verificationInFlight();
    // Moves the main looper's clock on by 15 seconds with no reset; after that the pending
    // verification no longer blocks a new one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(500, verify(500).getInt("code"));
  }

  @Test
  public void code1095OnlyNotifies() throws Exception {
    signInAs("open-1", "Ann");
    String listener = host.post("addListener", "{\"eventName\":\"complianceEvent\"}");
    // Startup posts both codes to the main looper in order, so 1095 reaches the listener first and
    // 500 ends the call.
    TapTapCompliance.setAnswers(1095, 500);
    String callbackId = host.post("loginAndVerify", null);
    host.await(callbackId);
    List<JSObject> events = host.answers(listener);
    assertEquals(1095, events.get(0).getInt("code"));
    List<JSObject> answers = host.answers(callbackId);
    assertEquals(1, answers.size());
    assertEquals(500, answers.get(0).getInt("code"));
  }

  @Test
  public void switchAccountAndExpiredTokenLogOut() throws Exception {
    // Both codes come back as the result and leave the account logged out, so each round signs in
    // again.
    for (int code : new int[] { 1001, 9001 }) {
      signInAs("open-1", "Ann");
      assertEquals(code, verify(code).getInt("code"));
      assertFalse(host.call("getAccount").getBoolean("loggedIn"));
    }
  }

  @Test
  public void cancelledAndFailedLogins() throws Exception {
    // Setup left nobody at the prompt, so the login is cancelled before any compliance check.
    JSObject cancelled = verify(500);
    assertEquals(-1, cancelled.getInt("code"));
    assertEquals("LOGIN_CANCELLED", cancelled.getString("reason"));

    signInAs("open-1", "Ann");
    // A set failure is checked before the person, so it wins even with someone at the prompt, and
    // its message comes back.
    TapTapLogin.setFailure("network unreachable");
    JSObject failed = verify(500);
    assertEquals(-2, failed.getInt("code"));
    assertEquals("LOGIN_FAILED", failed.getString("reason"));
    assertEquals("network unreachable", failed.getString("message"));
  }

  @Test
  public void restrictionAndUnknownCodesAndExtras() throws Exception {
    signInAs("open-1", "Ann");
    JSObject ageLimit = verify(1100);
    assertEquals("AGE_LIMIT", ageLimit.getString("reason"));
    assertEquals("当前账号未满本游戏适龄要求（8+），暂无法进入体验", ageLimit.getString("message"));
    // An unmapped code gets a reason built from its number.
    assertEquals("COMPLIANCE_CODE_4242", verify(4242).getString("reason"));

    TapTapCompliance.setAnswers(1030);
    Map<String, String> extras = new HashMap<>();
    extras.put("title", "Closed");
    extras.put("description", "Come back at 20:00");
    // setAnswers clears every extra, so the extras must be set after it or they are lost.
    TapTapCompliance.setExtras(1030, extras);
    JSObject period = host.call("loginAndVerify");
    assertFalse(period.getBoolean("ok"));
    assertEquals("PERIOD_RESTRICT", period.getString("reason"));
    // The message comes from the extras' description and the title from their title.
    assertEquals("Come back at 20:00", period.getString("message"));
    assertEquals("Closed", period.getString("title"));
  }
}
