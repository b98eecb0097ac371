/*
 * Declares a marker annotation with no members, kept at runtime so reflection can read it, and
 * allowed on types and methods.
 */
package com.sunmi.emv.l2.c.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JNIBean {
}
