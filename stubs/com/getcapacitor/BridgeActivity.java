// Substituto da ponte Capacitor (veja o README): a atividade que cria e conduz a ponte.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registrados = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registrados.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Builds the bridge with no WebView; Capacitor's BridgeActivity also loads the page into one.
    bridge = new Bridge(this, registrados);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  public void onPause() {
    super.onPause();
    bridge.plugins().forEach(Plugin::handleOnPause);
  }

  @Override
  public void onResume() {
    super.onResume();
    bridge.plugins().forEach(Plugin::handleOnResume);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    bridge.permissionResult(requestCode);
  }
}
