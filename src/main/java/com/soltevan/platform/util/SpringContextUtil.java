/*
 * Keeps the Spring context in a static field that setApplicationContext fills;
 * getApplicationContext loads applicationContext.xml while that field is still empty.
 */
package com.soltevan.platform.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 持有Spring容器：web应用中由applicationContext.xml注入，命令行下首次使用时自行加载applicationContext.xml
 */
public class SpringContextUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static synchronized ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			// Constructing the context refreshes it, so a SpringContextUtil bean declared in that
			// file has setApplicationContext called and fills the field; the new object itself is
			// not kept.
			new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return applicationContext;
	}

	public static Object getBean(String name) {
		return getApplicationContext().getBean(name);
	}
}
