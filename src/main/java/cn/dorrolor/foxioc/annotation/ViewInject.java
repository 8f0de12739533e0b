/*
 * Runtime field annotation carrying a resource id for a view or animation to be injected into the
 * field.
 */
package cn.dorrolor.foxioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 注入View(id为R.id)或Animation(id为R.anim), -1表示不注入
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {

	int id() default -1;

}
