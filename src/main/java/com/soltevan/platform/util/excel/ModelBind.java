/*
 * Runtime-visible class annotation that names a Model class; because it is @Inherited, subclasses
 * of an annotated class report it too.
 */
package com.soltevan.platform.util.excel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModelBind {
	/**
	 * 绑定的Model类
	 * @return
	 */
	Class modelClass();
}
