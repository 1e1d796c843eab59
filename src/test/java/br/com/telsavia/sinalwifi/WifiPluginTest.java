/*
 * Checks the Wifi plugin through the bridge, using Robolectric's shadow WifiManager, shadow
 * permissions and the fake main-looper clock. Helpers fake the current connection, build scan
 * results of a chosen age and move time forward. The tests cover the status report, the periodic
 * watch and its lifecycle, scanning with its fallbacks, and the neighbor-permission request.
 */
package br.com.telsavia.sinalwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class WifiPluginTest extends LaunchedApp {
  private static final String VIZINHAS = Manifest.permission.NEARBY_WIFI_DEVICES;

  private WifiManager wifi() {
    return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  private void permitirVizinhas() {
    // Grants NEARBY_WIFI_DEVICES to the whole app.
    shadowOf(activity.getApplication()).grantPermissions(VIZINHAS);
  }

  /**
   * Installs a connection with RSSI -55, link speed 433 and frequency 5180 fixed, so only the
   * names and the state vary, then reads getStatus.
   */
  private JSObject status(String ssid, String bssid, SupplicantState state) throws Exception {
    WifiInfo info = ShadowWifiInfo.newInstance();
    ShadowWifiInfo ligacao = shadowOf(info);
    ligacao.setSSID(ssid);
    ligacao.setBSSID(bssid);
    ligacao.setRssi(-55);
    ligacao.setLinkSpeed(433);
    ligacao.setFrequency(5180);
    ligacao.setSupplicantState(state);
    shadowOf(wifi()).setConnectionInfo(info);
    return call("Wifi", "getStatus", new JSObject());
  }

  private static ScanResult rede(String ssid, String caps, long idadeMs) {
    ScanResult r = ShadowScanResult.newInstance(ssid, "aa:bb:cc:00:00:01", caps, -60, 2412);
    // The timestamp is in microseconds since boot: an age of 4000 ms puts it 4,000,000 µs before
    // now, which the scan reports as oldestMs 4000.
    r.timestamp = (SystemClock.elapsedRealtime() - idadeMs) * 1000;
    return r;
  }

  private static void passar(long ms) {
    // Moves the fake clock forward and runs every task that comes due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void getStatusReportsTheConnectionLessWhatAndroidHides() throws Exception {
    // These are the values Android reports when it hides the names; canSeeNames is false and both
    // keys are left out.
    JSObject oculto = status("<unknown ssid>", "02:00:00:00:00:00", SupplicantState.COMPLETED);
    assertFalse(oculto.getBoolean("canSeeNames"));
    assertFalse(oculto.has("ssid") || oculto.has("bssid"));
    assertFalse(status("", "aa:bb:cc:dd:ee:ff", SupplicantState.COMPLETED).has("ssid"));
    // Compared as text, so key order matters too; when disconnected, only the four base keys
    // appear.
    assertEquals("{\"supported\":true,\"enabled\":true,\"canSeeNames\":false,\"connected\":false}",
        status("Casa", "aa:bb:cc:dd:ee:ff", SupplicantState.DISCONNECTED).toString());
    permitirVizinhas();
    assertEquals("{\"supported\":true,\"enabled\":true,\"canSeeNames\":true,\"connected\":true,"
            + "\"rssi\":-55,\"linkSpeed\":433,\"frequency\":5180,\"standard\":0,"
            + "\"ssid\":\"Casa\",\"bssid\":\"aa:bb:cc:dd:ee:ff\"}",
        status("Casa", "aa:bb:cc:dd:ee:ff", SupplicantState.COMPLETED).toString());
  }

  @Test
  public void watchSendsStatusEveryIntervalUntilStoppedAndRestsWhilePaused() throws Exception {
    List<JSObject> eventos = new ArrayList<>();
    bridge.addListener("Wifi", "status", eventos::add);
    // Resolves with a status and emits one event at once; the requested 100 ms is raised to 250,
    // so 249 ms later there is still one event, and at 250 ms the second arrives.
    assertTrue(call("Wifi", "startWatch", new JSObject().put("intervalMs", 100)).has("enabled"));
    assertEquals(1, eventos.size());
    passar(249);
    assertEquals("intervalo mínimo de 250 ms", 1, eventos.size());
    passar(1);
    assertEquals(2, eventos.size());
    // No ticks fire while paused; resuming emits one status at once, which shows after the looper
    // is drained.
    controller.pause();
    passar(1000);
    assertEquals(2, eventos.size());
    controller.resume();
    idle(null);
    assertEquals(3, eventos.size());
    call("Wifi", "stopWatch", new JSObject());
    passar(1000);
    assertEquals(3, eventos.size());
    // Parada durante a batida.
    call("Wifi", "startWatch", new JSObject());
    // This second listener stops the watch from inside a status event: the immediate event makes
    // 4, the next tick makes 5 and stops the watch, and nothing follows within 2000 ms.
    bridge.addListener("Wifi", "status", e -> bridge.call("Wifi", "stopWatch", new JSObject()));
    passar(2000);
    assertEquals(5, eventos.size());
  }

  @Test
  public void scanListsTheNetworksOfAFreshScan() throws Exception {
    permitirVizinhas();
    // Cada rede tem por nome o rótulo de segurança esperado.
    shadowOf(wifi()).setScanResults(List.of(rede("WPA3", "[RSN-SAE-CCMP][ESS]", 4000),
        rede("WPA2", "[RSN-PSK-CCMP][ESS]", 0), rede("WPA", "[WPA-PSK-TKIP]", 0),
        rede("WEP", "[WEP]", 0), rede("aberta", "[ESS]", 0)));
    JSObject out = call("Wifi", "scan", new JSObject());
    assertFalse(out.getBoolean("fromCache"));
    // The oldest result, WPA3, is 4000 ms old.
    assertEquals(4000, out.getLong("oldestMs"));
    JSONArray redes = out.getJSONArray("networks");
    // Results keep the order they were set in.
    assertEquals("{\"ssid\":\"WPA3\",\"bssid\":\"aa:bb:cc:00:00:01\",\"rssi\":-60,"
        + "\"frequency\":2412,\"channelWidth\":0,\"security\":\"WPA3\"}", redes.get(0).toString());
    assertEquals(5, redes.length());
    for (int i = 0; i < redes.length(); i++) {
      assertEquals(redes.getJSONObject(i).getString("ssid"),
          redes.getJSONObject(i).getString("security"));
    }
  }

  @Test
  public void scanRejectsWithoutPermissionOrWithWifiOff() {
    assertEquals("SEM_PERMISSAO", rejection("Wifi", "scan", new JSObject()).code);
    permitirVizinhas();
    wifi().setWifiEnabled(false);
    assertEquals("WIFI_DESLIGADO", rejection("Wifi", "scan", new JSObject()).code);
  }

  @Test
  public void scanGivesTheLastListWhenNoFreshOneComes() throws Exception {
    permitirVizinhas();
    shadowOf(wifi()).setScanResults(List.of(rede("Casa", "[ESS]", 0)));
    // startScan fails, so the plugin answers at once with the last list and marks it fromCache.
    shadowOf(wifi()).setStartScanSucceeds(false);
    JSObject recusado = call("Wifi", "scan", new JSObject());
    assertTrue(recusado.getBoolean("fromCache"));
    assertEquals(1, recusado.getJSONArray("networks").length());

    // Sem resultados o sistema não avisa: vale o prazo de 12 s.
    shadowOf(wifi()).setScanResults(List.of());
    shadowOf(wifi()).setStartScanSucceeds(true);
    // The scan starts but no result broadcast arrives, so the call stays pending until the
    // timeout.
    CompletableFuture<JSObject> esperando = idle(bridge.call("Wifi", "scan", new JSObject()));
    passar(11_999);
    assertFalse(esperando.isDone());
    // At exactly 12,000 ms the timeout resolves the call from the cache.
    passar(1);
    assertTrue(esperando.get().getBoolean("fromCache"));
  }

  @Test
  public void requestNeighborPermissionAsksAndAnswersWithAndroidsReply() throws Exception {
    assertFalse(call("Wifi", "checkNeighborPermission", new JSObject()).getBoolean("granted"));
    CompletableFuture<JSObject> pedido =
        idle(bridge.call("Wifi", "requestNeighborPermission", new JSObject()));
    PermissionsRequest pedida = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {VIZINHAS}, pedida.requestedPermissions);
    assertFalse(pedido.isDone());

    // The stub bridge runs the callback without passing the results array, so the permission must
    // already be granted when the result is delivered.
    permitirVizinhas();
    activity.onRequestPermissionsResult(pedida.requestCode, pedida.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The callback ran inside onRequestPermissionsResult, so the answer is already there.
    assertTrue(pedido.getNow(null).getBoolean("granted"));

    // Quem já tem a permissão recebe a resposta sem novo pedido.
    assertTrue(call("Wifi", "requestNeighborPermission", new JSObject()).getBoolean("granted"));
    // No new request was made.
    assertSame(pedida, shadowOf(activity).getLastRequestedPermission());
  }
}
