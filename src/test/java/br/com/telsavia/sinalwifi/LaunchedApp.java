/*
 * Base for the plugin tests: before each test it launches the manifest's launcher activity under
 * Robolectric and talks to that activity's bridge as the page does. call and rejection make a
 * plugin call, drain the main looper, then wait up to 10 s for the future to succeed or fail.
 */
package br.com.telsavia.sinalwifi;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Abre o app como o Android o abre, pelo manifesto, e fala com a ponte como a página. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
  ActivityController<? extends Activity> controller;
  BridgeActivity activity;
  Bridge bridge;

  @Before
  public void launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> type =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives the activity through create, start and resume, so the bridge exists and every
    // plugin has already seen onResume.
    controller = Robolectric.buildActivity(type, launcher).setup();
    activity = (BridgeActivity) controller.get();
    bridge = activity.getBridge();
  }

  JSObject call(String plugin, String method, JSObject options) throws Exception {
    return idle(bridge.call(plugin, method, options)).get(10, TimeUnit.SECONDS);
  }

  PluginCall.Rejection rejection(String plugin, String method, JSObject options) {
    CompletableFuture<JSObject> result = idle(bridge.call(plugin, method, options));
    // The call must fail, and its cause must be a Rejection, or the cast throws.
    return (PluginCall.Rejection) assertThrows(ExecutionException.class,
        () -> result.get(10, TimeUnit.SECONDS)).getCause();
  }

  /**
   * Runs only the main-looper tasks that are due now, not delayed ones; the argument is evaluated
   * first, so a wrapped call has already been made.
   */
  static <T> T idle(T result) {
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }
}
