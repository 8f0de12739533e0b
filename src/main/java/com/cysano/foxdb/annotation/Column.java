/*
 * Runtime field annotation that makes Session persist a field; nullable false adds NOT NULL to the
 * column.
 */
package com.cysano.foxdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 持久化的字段（未标注的字段不入库），列名为字段名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	boolean nullable() default true;
}
