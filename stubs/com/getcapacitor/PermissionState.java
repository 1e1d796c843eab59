// Substituto da ponte Capacitor (veja o README): estado de uma permissão.
package com.getcapacitor;

/**
 * Lacks PROMPT and PROMPT_WITH_RATIONALE, which Capacitor's PermissionState has.
 */
public enum PermissionState {
  GRANTED,
  DENIED
}
