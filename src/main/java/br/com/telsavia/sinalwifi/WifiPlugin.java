/*
 * Exposes the current Wi-Fi link and nearby networks to the web layer. Link state is built by
 * status and either returned on demand or pushed as "status" events by a self-reposting runnable
 * on the main looper. That runnable pauses with the activity and restarts on resume if a watch
 * interval is still set. scan checks support, permission, Wi-Fi and location in turn, triggers a
 * system scan, waits for its broadcast or a 12-second timeout, whichever comes first, and then
 * serializes the results. The permission needed to see neighbors depends on the Android version,
 * so every check goes through one alias chooser.
 */
package br.com.telsavia.sinalwifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "Wifi",
    permissions = {
      @Permission(
          alias = "localizacao",
          strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
      @Permission(
          alias = "proximos",
          strings = {Manifest.permission.NEARBY_WIFI_DEVICES}),
    })
public class WifiPlugin extends Plugin {

  private static final String ALIAS_LOCAL = "localizacao";
  private static final String ALIAS_PROXIMOS = "proximos";

  // Endereço que o Android devolve no lugar do BSSID real.
  private static final String BSSID_REDIGIDO = "02:00:00:00:00:00";
  // Nome que o Android devolve quando o nome da rede não pode ser visto.
  private static final String SSID_REDIGIDO = "<unknown ssid>";
  // Prazo máximo de espera pelo resultado de uma busca.
  private static final long ESPERA_SCAN_MS = 12_000;

  // Watch ticks and the scan timeout all run on the main thread through this handler.
  private final Handler handler = new Handler(Looper.getMainLooper());
  // batida is the currently scheduled tick, or null when not watching.
  private Runnable batida;
  // Remembers the requested interval so resume can restart the watch. 0 means no watch was
  // requested.
  private int intervaloAtivo = 0;

  // ---------------------------------------------------------------------
  // Ligação atual
  // ---------------------------------------------------------------------

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void startWatch(PluginCall call) {
    // The interval is clamped to at least 250 ms, e.g. intervalMs 100 becomes 250, and a missing
    // value defaults to 1000. The first snapshot is also returned directly.
    int ms = Math.max(250, call.getInt("intervalMs", 1000));
    iniciarBatida(ms);
    call.resolve(status());
  }

  @PluginMethod
  public void stopWatch(PluginCall call) {
    // Clearing the interval before stopping keeps handleOnResume from restarting the watch.
    intervaloAtivo = 0;
    pararBatida();
    call.resolve();
  }

  private void iniciarBatida(int ms) {
    // Any previous tick is cancelled first, so only one loop runs at a time.
    pararBatida();
    intervaloAtivo = ms;
    batida = new Runnable() {
      public void run() {
        notifyListeners("status", status());
        synchronized (WifiPlugin.this) {
          // A runnable reschedules itself only while it is still the current one. After
          // pararBatida or a restart, a tick that is already running ends its loop instead of
          // posting again.
          if (batida == this) {
            handler.postDelayed(this, ms);
          }
        }
      }
    };
    // The first tick is posted at once, not after the interval.
    handler.post(batida);
  }

  private synchronized void pararBatida() {
    if (batida != null) {
      handler.removeCallbacks(batida);
      batida = null;
    }
  }

  @Override
  protected void handleOnPause() {
    // Pausing stops the ticks but keeps intervaloAtivo, so the watch resumes at the same interval.
    pararBatida();
    super.handleOnPause();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    if (intervaloAtivo > 0) {
      iniciarBatida(intervaloAtivo);
    }
  }

  private JSObject status() {
    JSObject out = new JSObject();
    WifiManager wm = wifiManager();
    if (wm == null) {
      out.put("supported", false);
      return out;
    }
    out.put("supported", true);
    out.put("enabled", wm.isWifiEnabled());
    out.put("canSeeNames", temPermissaoVizinhas());

    WifiInfo info = wm.getConnectionInfo();
    // Only the COMPLETED supplicant state counts as connected. During association or
    // authentication, the link fields below are omitted.
    boolean connected = info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
    out.put("connected", connected);
    if (!connected) {
      return out;
    }

    out.put("rssi", info.getRssi());
    out.put("linkSpeed", info.getLinkSpeed());
    out.put("frequency", info.getFrequency());
    out.put("standard", info.getWifiStandard());

    // When Android hides the SSID or BSSID, the key is left out entirely rather than sent as a
    // placeholder.
    String ssid = limpar(info.getSSID());
    if (ssid != null) {
      out.put("ssid", ssid);
    }
    String bssid = info.getBSSID();
    if (bssid != null && !BSSID_REDIGIDO.equals(bssid)) {
      out.put("bssid", bssid);
    }
    return out;
  }

  // ---------------------------------------------------------------------
  // Redes ao redor
  // ---------------------------------------------------------------------

  @PluginMethod
  public void scan(PluginCall call) {
    // The checks run in this order, each rejecting with its own code, so the web side can tell
    // which condition to fix.
    WifiManager wm = wifiManager();
    if (wm == null) {
      call.reject("SEM_SUPORTE", "Este aparelho não expõe o Wi-Fi.");
      return;
    }
    if (!temPermissaoVizinhas()) {
      call.reject("SEM_PERMISSAO", "Falta a permissão para ver as redes vizinhas.");
      return;
    }
    if (!wm.isWifiEnabled()) {
      call.reject("WIFI_DESLIGADO", "Ligue o Wi-Fi para procurar redes.");
      return;
    }
    if (!localizacaoLigadaSeExigida()) {
      call.reject("LOCALIZACAO_DESLIGADA",
          "Ligue a localização do aparelho para procurar redes.");
      return;
    }

    // startScan returns false when the system refuses the request, for example while scans are
    // throttled. A thrown exception is treated the same way.
    boolean disparou = false;
    try {
      disparou = wm.startScan();
    } catch (Exception ignorada) {
      // O resultado anterior ainda pode servir.
    }

    if (!disparou) {
      // O pedido não andou, devolve o que já existe
      call.resolve(resultadoScan(wm, true));
      return;
    }
    esperarResultado(call, wm);
  }

  /**
   * Espera a resposta do sistema, com um prazo máximo de espera.
   */
  private void esperarResultado(final PluginCall call, final WifiManager wm) {
    // The receiver is registered on the application context. feito ensures that only the first of
    // the broadcast or the timeout resolves the call and unregisters the receiver. The one-element
    // arrays let each anonymous class reach the other.
    final Context contexto = getContext().getApplicationContext();
    final AtomicBoolean feito = new AtomicBoolean(false);
    final BroadcastReceiver[] caixa = new BroadcastReceiver[1];
    final Runnable[] expiracao = new Runnable[1];

    expiracao[0] = new Runnable() {
      public void run() {
        if (feito.compareAndSet(false, true)) {
          desregistrar(contexto, caixa[0]);
          // Devolve o último resultado em vez de deixar a tela sem resposta.
          call.resolve(resultadoScan(wm, true));
        }
      }
    };

    caixa[0] = new BroadcastReceiver() {
      public void onReceive(Context c, Intent intent) {
        // EXTRA_RESULTS_UPDATED false means the scan produced no new results, so the list is
        // marked fromCache. A missing extra is read as updated.
        boolean novo = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        if (feito.compareAndSet(false, true)) {
          handler.removeCallbacks(expiracao[0]);
          desregistrar(contexto, caixa[0]);
          call.resolve(resultadoScan(wm, !novo));
        }
      }
    };

    IntentFilter filtro = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    // From Android 13 on, the receiver is registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      contexto.registerReceiver(caixa[0], filtro, Context.RECEIVER_NOT_EXPORTED);
    } else {
      contexto.registerReceiver(caixa[0], filtro);
    }
    handler.postDelayed(expiracao[0], ESPERA_SCAN_MS);
  }

  // Both completion paths can reach this, so a receiver that is already removed is ignored.
  private static void desregistrar(Context c, BroadcastReceiver r) {
    try {
      c.unregisterReceiver(r);
    } catch (IllegalArgumentException jaRemovido) {
      // Já tinha sido desregistrado, não faz mal.
    }
  }

  private JSObject resultadoScan(WifiManager wm, boolean aproveitado) {
    JSArray redes = new JSArray();
    // ScanResult.timestamp is in microseconds since boot, so the current time is converted to
    // match. For example, now at 5,000,000 ms is 5,000,000,000 µs, and a timestamp of
    // 4,998,000,000 µs gives an age of 2,000,000 µs, so oldestMs is 2000.
    long agoraUs = SystemClock.elapsedRealtime() * 1000L;
    List<ScanResult> resultados = null;
    try {
      resultados = wm.getScanResults();
    } catch (SecurityException semPermissao) {
      // Sem permissão, segue com a lista vazia.
    }

    // Holds the age of the stalest entry. With no results it stays 0.
    long maisVelha = 0;
    if (resultados != null) {
      for (ScanResult rede : resultados) {
        JSObject o = new JSObject();
        String ssid = limpar(rede.SSID);
        if (ssid != null) {
          o.put("ssid", ssid);
        }
        o.put("bssid", rede.BSSID);
        o.put("rssi", rede.level);
        o.put("frequency", rede.frequency);
        o.put("channelWidth", rede.channelWidth);
        o.put("security", seguranca(rede.capabilities));
        redes.put(o);

        long idade = agoraUs - rede.timestamp;
        if (idade > maisVelha) {
          maisVelha = idade;
        }
      }
    }

    JSObject out = new JSObject();
    out.put("networks", redes);
    // true = esta lista não veio de uma busca nova (pedido recusado, tempo esgotado ou sem atualização).
    out.put("fromCache", aproveitado);
    out.put("oldestMs", maisVelha / 1000L);
    return out;
  }

  // ---------------------------------------------------------------------
  // Permissões
  // ---------------------------------------------------------------------

  @PluginMethod
  public void checkNeighborPermission(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", temPermissaoVizinhas());
    call.resolve(out);
  }

  @PluginMethod
  public void requestNeighborPermission(PluginCall call) {
    // When permission is already granted, this returns at once without showing a dialog.
    if (temPermissaoVizinhas()) {
      checkNeighborPermission(call);
      return;
    }
    // The callback name must match the method annotated with @PermissionCallback, which Capacitor
    // calls after the user answers.
    requestPermissionForAlias(aliasVizinhas(), call, "aoResponderVizinhas");
  }

  @PermissionCallback
  private void aoResponderVizinhas(PluginCall call) {
    checkNeighborPermission(call);
  }

  // Android 13 and later use NEARBY_WIFI_DEVICES for neighbor scans, while older versions need
  // fine location.
  private String aliasVizinhas() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ALIAS_PROXIMOS : ALIAS_LOCAL;
  }

  private boolean temPermissaoVizinhas() {
    return getPermissionState(aliasVizinhas()) == PermissionState.GRANTED;
  }

  private boolean localizacaoLigadaSeExigida() {
    // Android 13 em diante não exige a localização ligada.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return true;
    }
    LocationManager lm =
        (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // A missing LocationManager counts as location off.
    return lm != null && lm.isLocationEnabled();
  }

  private WifiManager wifiManager() {
    return (WifiManager) getContext().getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
  }

  // ---------------------------------------------------------------------
  // Tratamento
  // ---------------------------------------------------------------------

  private static String limpar(String ssid) {
    // All double quotes are removed and the name is trimmed, so a quoted Casa becomes Casa. An
    // empty or hidden name returns null, so callers omit the key.
    if (ssid == null) {
      return null;
    }
    ssid = ssid.replace("\"", "").trim();
    if (ssid.isEmpty() || SSID_REDIGIDO.equalsIgnoreCase(ssid)) {
      return null;
    }
    return ssid;
  }

  // Checks run from strongest to weakest because the labels overlap. A string with both WPA2 and
  // SAE, such as [WPA2-PSK-CCMP][RSN-SAE-CCMP], yields WPA3. WPA2 must be tested before WPA
  // because it contains it. RSN alone counts as WPA2, and null or no match means aberta.
  // Upper-casing makes the matching case-insensitive.
  private static String seguranca(String caps) {
    if (caps == null) {
      return "aberta";
    }
    caps = caps.toUpperCase();
    if (caps.contains("SAE") || caps.contains("WPA3")) {
      return "WPA3";
    }
    if (caps.contains("WPA2") || caps.contains("RSN")) {
      return "WPA2";
    }
    if (caps.contains("WPA")) {
      return "WPA";
    }
    if (caps.contains("WEP")) {
      return "WEP";
    }
    return "aberta";
  }
}
