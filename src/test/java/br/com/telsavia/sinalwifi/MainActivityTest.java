/*
 * Checks that launching the app yields a MainActivity whose bridge holds both plugins under the
 * names the page uses, bound to that activity, and that a call by name reaches the Wifi plugin.
 */
package br.com.telsavia.sinalwifi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class MainActivityTest extends LaunchedApp {
  @Test
  public void startCreatesBothPluginsAndACallByNameReachesThem() throws Exception {
    assertTrue(activity instanceof MainActivity);
    assertTrue(bridge.getPlugin("Wifi") instanceof WifiPlugin);
    assertTrue(bridge.getPlugin("ApkUpdater") instanceof ApkUpdaterPlugin);
    assertSame(activity, bridge.getPlugin("ApkUpdater").getActivity());
    assertTrue(call("Wifi", "getStatus", new JSObject()).getBoolean("supported"));
  }
}
