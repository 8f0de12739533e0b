/*
 * Runtime annotation on the key field; Session.save fills a null or empty key with a random UUID
 * string.
 */
package com.cysano.foxdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键生成方式：保存时主键为空则生成
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GeneratedValue {
	GeneratedType strategy();
}
