package cn.dorrolor.foxioc.bean;

import cn.dorrolor.foxioc.exception.BeansException;

/**
 * @description bean工厂
 */
public interface BeanFactory {

	Object getBean(String name) throws BeansException;

}
