// Substituto da ponte Capacitor (veja o README): permissões do Android sob um alias.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  /**
   * Both elements are required here; Capacitor's Permission gives them defaults.
   */
  String alias();

  String[] strings();
}
