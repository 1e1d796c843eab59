// Substituto da ponte Capacitor (veja o README): uma chamada da página e sua resposta.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
  private final JSObject data;
  final CompletableFuture<JSObject> result = new CompletableFuture<>();

  PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return data.optString(name, null);
  }

  /**
   * optInt also converts doubles and numeric strings; Capacitor's getInt returns the default
   * unless the value is an Integer.
   */
  public int getInt(String name, int defaultValue) {
    return data.optInt(name, defaultValue);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    result.complete(data);
  }

  public void reject(String message) {
    reject(null, message);
  }

  public void reject(String code, String message) {
    result.completeExceptionally(new Rejection(code, message));
  }

  /** O que a página recebe de uma chamada rejeitada: o código, se houver, e a mensagem. */
  public static class Rejection extends Exception {
    public final String code;

    Rejection(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
