/*
 * Runtime-retained type annotation whose value is the table name used when creating the table and
 * building queries and writes.
 */
package com.sunmi.emv.l2.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述: 声明类为数据库表
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTable {

    String value() default "";
}
