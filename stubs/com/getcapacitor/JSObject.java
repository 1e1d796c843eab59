// Substituto da ponte Capacitor (veja o README): JSONObject cujo put não lança exceção.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, boolean value) {
    return store(name, value);
  }

  @Override
  public JSObject put(String name, int value) {
    return store(name, value);
  }

  @Override
  public JSObject put(String name, long value) {
    return store(name, value);
  }

  @Override
  public JSObject put(String name, double value) {
    return store(name, value);
  }

  @Override
  public JSObject put(String name, Object value) {
    return store(name, value);
  }

  private JSObject store(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException e) {
      // A JSONException becomes an IllegalArgumentException here; Capacitor's JSObject ignores it
      // and returns itself.
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
