/*
 * Downloads an update APK over HTTPS into the app cache, reports progress to the web layer as
 * "downloadProgress" events, and hands the saved file to the system package installer. download
 * writes to a .part file and renames it to app.apk only after the whole body is copied. Because of
 * that, install, which only checks that app.apk exists, never sees a half-written file. canInstall
 * and openInstallSettings let the web side check for and request the install-packages permission
 * before calling install.
 */
package br.com.telsavia.sinalwifi;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

  /**
   * Both download and install get the path from here, so cache/updates/app.apk is state they
   * share. The result of mkdirs is ignored because it also returns false when the directory
   * already exists.
   */
  private File apkFile() {
    File dir = new File(getContext().getCacheDir(), "updates");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return new File(dir, "app.apk");
  }

  @PluginMethod
  public void download(PluginCall call) {
    String urlText = call.getString("url");
    if (urlText == null || urlText.isEmpty()) {
      call.reject("URL do APK ausente.");
      return;
    }

    // Network I/O blocks, so it runs on its own thread. Each path below resolves or rejects the
    // call exactly once and then returns.
    new Thread(
        () -> {
          File out = apkFile();
          File part = new File(out.getParentFile(), "app.apk.part");
          HttpURLConnection connection = null;
          try {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // Any .part left by an earlier failed run has just been removed. A malformed URL
            // throws here and ends in the catch below as a rejection.
            URL url = new URL(urlText);
            // Only https is accepted. Any other scheme is rejected before a connection is opened.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
              call.reject("A atualização precisa usar HTTPS.");
              return;
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);

            // getResponseCode performs the request. Any status other than 200, such as 206 or 404,
            // is rejected with the code in the message.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
              call.reject("Servidor respondeu " + status + ".");
              return;
            }

            // This is -1 when the server sends no length, and progress is then reported as -1.
            // Otherwise progress is copied/length capped at 1, e.g. 32768 of 131072 bytes gives
            // 0.25.
            long contentLength = connection.getContentLengthLong();
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(part)) {
              int read;
              while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                copied += read;

                JSObject progress = new JSObject();
                progress.put("progress", contentLength > 0L
                    ? Math.min(1f, (float) copied / contentLength)
                    : -1d);
                // An event goes out for every read of up to 64 KiB, so listeners get many small
                // updates.
                notifyListeners("downloadProgress", progress);
              }
            }

            // The old app.apk is removed first because File.renameTo is not guaranteed to replace
            // an existing target.
            if (out.exists() && !out.delete()) {
              call.reject("Falha ao substituir a atualização anterior.");
              return;
            }
            if (!part.renameTo(out)) {
              call.reject("Falha ao gravar o APK baixado.");
              return;
            }

            call.resolve();
          } catch (Exception ex) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // Any I/O or URL failure discards the partial file so the next attempt starts clean.
            // The message carries the exception text, which can be null.
            call.reject("Falha ao baixar a atualização: " + ex.getMessage());
          } finally {
            // Runs on every path, including the early rejections after the connection was opened.
            if (connection != null) {
              connection.disconnect();
            }
          }
        }).start();
  }

  @PluginMethod
  public void canInstall(PluginCall call) {
    // Reports whether the user lets this app install packages. install does not check this itself.
    boolean granted = getContext().getPackageManager().canRequestPackageInstalls();
    JSObject out = new JSObject();
    out.put("granted", granted);
    call.resolve(out);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    // The package: URI scopes the system screen to this app. The call resolves at once, not when
    // the user returns, so the result is only known by calling canInstall again.
    Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName()));
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void install(PluginCall call) {
    File apk = apkFile();
    if (!apk.exists()) {
      call.reject("Nenhuma atualização foi baixada.");
      return;
    }

    // Turns the cache file into a content URI. FileProvider throws if no provider with this
    // authority covers the updates directory.
    Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        apk);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI, and NEW_TASK starts the installer as
    // its own task.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(intent);
    call.resolve();
  }
}
