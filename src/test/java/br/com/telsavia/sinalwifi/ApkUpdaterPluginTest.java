/*
 * Exercises the ApkUpdater plugin against a real HTTPS server on a loopback port, calling it
 * through the bridge the way the page does. Before each test the server starts with a certificate
 * from a PKCS12 store, and that store becomes the JVM-wide default for HttpsURLConnection;
 * teardown puts the JVM's own factory back. The server sends the same pseudorandom payload on two
 * paths, one with a declared length and one without, and answers 404 for any other path. Downloads
 * land in the activity's cache under updates/app.apk, which the install test then hands to the
 * system installer.
 */
package br.com.telsavia.sinalwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ApkUpdaterPluginTest extends LaunchedApp {
  /**
   * Shared by every test and by the server handler; each setup refills it with seed 7, so the
   * bytes are the same on every run.
   */
  private static final byte[] APK = new byte[300_000];
  /**
   * Captured when the test object is built, before setup replaces the default, so teardown can
   * restore it.
   */
  private final SSLSocketFactory confiancaDaJvm = HttpsURLConnection.getDefaultSSLSocketFactory();
  private HttpsServer servidor;

  /** Só durante o teste a JVM confia no certificado do servidor local. */
  @Before
  public void iniciarServidor() throws Exception {
    new Random(7).nextBytes(APK);
    char[] senha = "senha123".toCharArray();
    // The same store supplies the server's key managers and the client's trust managers, so
    // connections trust the certificate the server presents.
    KeyStore chaves = KeyStore.getInstance(new File("src/test/resources/servidor.p12"), senha);
    KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX");
    km.init(chaves, senha);
    TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
    tm.init(chaves);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    // This is process-wide: every HttpsURLConnection opened after this point uses this context
    // until teardown, including the plugin's.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 0 lets the system pick a free port; url reads the real port back from the server.
    servidor = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
    servidor.createContext("/", troca -> {
      String caminho = troca.getRequestURI().getPath();
      if (caminho.equals("/app.apk") || caminho.equals("/sem-tamanho.apk")) {
        // A length of 0 makes the exchange send a chunked body with no declared length, so for
        // /sem-tamanho.apk the plugin cannot know the total.
        troca.sendResponseHeaders(200, caminho.equals("/app.apk") ? APK.length : 0);
        troca.getResponseBody().write(APK);
      } else {
        // A length of -1 sends no body at all.
        troca.sendResponseHeaders(404, -1);
      }
      troca.close();
    });
    servidor.start();
  }

  @After
  public void pararServidor() {
    servidor.stop(0);
    HttpsURLConnection.setDefaultSSLSocketFactory(confiancaDaJvm);
  }

  private JSObject url(String esquema, String caminho) {
    return new JSObject().put("url", esquema + "://localhost:" + servidor.getAddress().getPort()
        + caminho);
  }

  @Test
  public void downloadSavesTheApkWithProgressUpToTheEnd() throws Exception {
    List<Double> progresso = new CopyOnWriteArrayList<>();
    bridge.addListener("ApkUpdater", "downloadProgress",
        e -> progresso.add(e.optDouble("progress")));
    call("ApkUpdater", "download", url("https", "/app.apk"));
    assertArrayEquals(APK, java.nio.file.Files.readAllBytes(
        activity.getCacheDir().toPath().resolve("updates/app.apk")));
    // 300,000 bytes give several progress events; each one must exceed the one before, and the
    // last must be exactly 1.0.
    assertTrue(progresso.size() > 1);
    for (int i = 1; i < progresso.size(); i++) {
      assertTrue(progresso.get(i) > progresso.get(i - 1));
    }
    assertEquals(1.0, progresso.get(progresso.size() - 1), 0);

    progresso.clear();
    call("ApkUpdater", "download", url("https", "/sem-tamanho.apk"));
    // With no total known, every event carries -1.
    assertEquals(Set.of(-1.0), Set.copyOf(progresso));
  }

  @Test
  public void downloadRejectsBadUrlsAndFailedTransfers() {
    assertEquals("URL do APK ausente.",
        rejection("ApkUpdater", "download", new JSObject()).getMessage());
    assertEquals("A atualização precisa usar HTTPS.",
        rejection("ApkUpdater", "download", url("http", "/app.apk")).getMessage());
    assertEquals("Servidor respondeu 404.",
        rejection("ApkUpdater", "download", url("https", "/outro.apk")).getMessage());
    JSObject foraDoAr = url("https", "/app.apk");
    // Stopping the server first makes the connection itself fail; only the prefix is checked
    // because the rest of the message comes from the exception.
    servidor.stop(0);
    assertTrue(rejection("ApkUpdater", "download", foraDoAr).getMessage()
        .startsWith("Falha ao baixar a atualização: "));
  }

  @Test
  public void canInstallAnswersAsAndroidDoes() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(call("ApkUpdater", "canInstall", new JSObject()).getBoolean("granted"));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertEquals(false, call("ApkUpdater", "canInstall", new JSObject()).getBoolean("granted"));
  }

  @Test
  public void openInstallSettingsOpensThisAppsUnknownSourcesScreen() throws Exception {
    call("ApkUpdater", "openInstallSettings", new JSObject());
    // Takes the intent that the plugin started and removes it from the queue.
    Intent aberta = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, aberta.getAction());
    assertEquals("package:br.com.telsavia.sinalwifi", aberta.getDataString());
  }

  @Test
  public void installHandsTheDownloadedApkToTheInstaller() throws Exception {
    assertEquals("Nenhuma atualização foi baixada.",
        rejection("ApkUpdater", "install", new JSObject()).getMessage());
    call("ApkUpdater", "download", url("https", "/app.apk"));
    call("ApkUpdater", "install", new JSObject());
    Intent instalador = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, instalador.getAction());
    // The authority is the package name plus .fileprovider, and the path ends in the same
    // updates/app.apk the download wrote to the cache.
    assertEquals("content://br.com.telsavia.sinalwifi.fileprovider/updates/app.apk",
        instalador.getDataString());
    assertEquals("application/vnd.android.package-archive", instalador.getType());
    // Without this read grant the installer could not open the content URI.
    assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
