// Substituto da ponte Capacitor (veja o README): leva as chamadas da página aos plug-ins.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Bridge {
  final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Runnable> pedidos = new HashMap<>();
  private int ultimoPedido;

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    for (Class<? extends Plugin> classe : classes) {
      try {
        Plugin plugin = classe.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(classe.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Returns the plugin itself; Capacitor's Bridge returns a PluginHandle that wraps it.
   */
  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  Collection<Plugin> plugins() {
    return plugins.values();
  }

  /** O lado da página: chama um @PluginMethod pelo nome do plug-in e do método. */
  public CompletableFuture<JSObject> call(String pluginName, String method, JSObject options) {
    PluginCall call = new PluginCall(options);
    // Runs the method at once on the calling thread; Capacitor queues plugin calls on its own
    // background thread.
    plugins.get(pluginName).invoke(method, PluginMethod.class, call);
    return call.result;
  }

  /** O lado da página: ouve os eventos que o plug-in envia, de qualquer thread. */
  public void addListener(String pluginName, String event, Consumer<JSObject> listener) {
    plugins.get(pluginName).listeners
        .computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
  }

  int waitPermission(Runnable callback) {
    pedidos.put(++ultimoPedido, callback);
    return ultimoPedido;
  }

  void permissionResult(int requestCode) {
    Runnable callback = pedidos.remove(requestCode);
    if (callback != null) {
      callback.run();
    }
  }
}
