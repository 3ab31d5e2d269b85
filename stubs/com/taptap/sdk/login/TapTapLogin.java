// Stand-in for the TapTap SDK (no registry serves it): the login prompt shows nothing; the person
// at it is whom a test or the start set. With nobody set, the prompt is cancelled.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {
  private static TapTapAccount person;
  private static String failure;
  private static volatile TapTapAccount current;

  private TapTapLogin() {}

  /** Stand-in setting: who signs in at the prompt (null: nobody, the prompt is cancelled). */
  public static synchronized void setPersonAtPrompt(TapTapAccount account) {
    person = account;
  }

  /** Stand-in setting: logins fail with this message (null: they don't). */
  public static synchronized void setFailure(String message) {
    failure = message;
  }

  public static synchronized void loginWithScopes(
      Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
    TapTapAccount account = person;
    String message = failure;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (message != null) {
        callback.onFail(new TapTapException(message));
      } else if (account == null) {
        callback.onCancel();
      } else {
        current = account;
        callback.onSuccess(account);
      }
    });
  }

  public static TapTapAccount getCurrentTapAccount() {
    return current;
  }

  public static void logout() {
    current = null;
  }
}
