// Substituto da ponte Capacitor (veja o README): JSONArray.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Adds nothing; Capacitor's JSArray also offers toList.
 */
public class JSArray extends JSONArray {}
