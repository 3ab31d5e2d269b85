/*
 * Launches MainActivity under Robolectric and checks three effects of its start: the TapSdkBridge
 * plugin is registered on the bridge, the window keeps the screen on, and a getConfigStatus call
 * posted through the JS bridge is answered with the plugin version.
 */
package com.dorvotor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersThePluginKeepsTheScreenOnAndAnswersJs() throws Exception {
    AppHost host = AppHost.launch();

    assertNotNull(host.activity().getBridge().getPlugin("TapSdkBridge"));
    int flags = host.activity().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals("1.1.1", host.call("getConfigStatus").getString("pluginVersion"));
  }
}
