/*
 * Runtime field annotation marking a field to be filled with a bean looked up by name.
 */
package cn.dorrolor.foxioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 注入bean, name为空时以字段名作为bean名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

	String name() default "";

}
