// Stand-in for the TapTap SDK (no registry serves it): a signed-in TapTap account.
package com.taptap.sdk.login;

public class TapTapAccount {
  private final String openId;
  private final String name;
  private final String avatar;

  public TapTapAccount(String openId, String name, String avatar) {
    this.openId = openId;
    this.name = name;
    this.avatar = avatar;
  }

  public String getOpenId() {
    return openId;
  }

  public String getName() {
    return name;
  }

  public String getAvatar() {
    return avatar;
  }
}
