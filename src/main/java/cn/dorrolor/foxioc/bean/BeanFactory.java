/*
 * Contract for looking up an object by its configured name, failing with BeansException when that
 * is not possible.
 */
package cn.dorrolor.foxioc.bean;

import cn.dorrolor.foxioc.exception.BeansException;

public interface BeanFactory {

	Object getBean(String name) throws BeansException;

}
