// Substituto da ponte Capacitor (veja o README): nome e permissões do plug-in.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Capacitor's CapacitorPlugin also declares requestCodes, which this one lacks.
   */
  String name();

  Permission[] permissions() default {};
}
