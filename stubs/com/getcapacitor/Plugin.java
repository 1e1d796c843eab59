// Substituto da ponte Capacitor (veja o README): a base dos plug-ins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Plugin {
  Bridge bridge;
  final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  public Context getContext() {
    return bridge.activity;
  }

  public Activity getActivity() {
    return bridge.activity;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
      // Runs each listener directly on the sending thread; Capacitor's Plugin instead resolves the
      // page's saved listener calls with the data.
      listener.accept(data);
    }
  }

  protected void handleOnPause() {}

  protected void handleOnResume() {}

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        // A permission that was never asked also gives DENIED here, whereas Capacitor's Plugin
        // reports PROMPT.
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  protected void requestPermissionForAlias(String alias, PluginCall call, String callback) {
    int code = bridge.waitPermission(() -> invoke(callback, PermissionCallback.class, call));
    getActivity().requestPermissions(permissions(alias), code);
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        return permission.strings();
      }
    }
    throw new IllegalArgumentException("Alias de permissão desconhecido: " + alias);
  }

  void invoke(String method, Class<? extends Annotation> mark, PluginCall call) {
    try {
      Method m = getClass().getDeclaredMethod(method, PluginCall.class);
      if (!m.isAnnotationPresent(mark)) {
        throw new NoSuchMethodException(method);
      }
      m.setAccessible(true);
      m.invoke(this, call);
    } catch (ReflectiveOperationException e) {
      call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
    }
  }
}
