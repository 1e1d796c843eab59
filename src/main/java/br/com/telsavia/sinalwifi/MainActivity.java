/*
 * Registers both custom plugins before super.onCreate, because the Capacitor bridge is built there
 * and only sees plugins registered earlier.
 */
package br.com.telsavia.sinalwifi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ApkUpdaterPlugin.class);
    registerPlugin(WifiPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
