/*
 * Starts the Capacitor web activity with the bridge plugin available and keeps the screen awake
 * while it shows.
 */
package com.dorvotor.game;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 自定义MainActivity；注册TapSdk bridge 插件
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register before super.onCreate, which builds the bridge, so web code can reach this plugin.
    registerPlugin(TapSdkBridgePlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
