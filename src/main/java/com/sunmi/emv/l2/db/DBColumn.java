/*
 * Runtime-retained field annotation whose value is the SQLite column name read by the
 * reflection-based schema and row mapping.
 */
package com.sunmi.emv.l2.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述: 声明成员变量为数据库字段
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBColumn {

    String value() default "";
}
