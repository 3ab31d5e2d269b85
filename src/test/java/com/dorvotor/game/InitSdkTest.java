/*
 * Checks that an initSdk call whose SDK init fails is answered with ok false and the failure
 * message, and that the failure leaves initStarted false, so a second initSdk starts a new init
 * that succeeds.
 */
package com.dorvotor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.taptap.sdk.core.TapTapSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a process of its own (surefire forks one a class): the SDK is not initialized yet. */
@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {
  @Test
  public void aFailedInitAnswersItsMessageAndTheNextOneTriesAgain() throws Exception {
    AppHost host = AppHost.launch();
    // Only the next init fails: TapTapSdk.init takes this failure and clears it, so the retry gets
    // Success.
    TapTapSdk.failNextInit(-1, "network unreachable");

    JSObject failed = host.call("initSdk");
    assertFalse(failed.getBoolean("ok"));
    assertEquals("network unreachable", failed.getString("message"));
    assertFalse(host.call("getConfigStatus").getBoolean("initStarted"));

    JSObject retried = host.call("initSdk");
    assertTrue(retried.getBoolean("ok"));
    assertTrue(retried.getBoolean("initialized"));
  }
}
