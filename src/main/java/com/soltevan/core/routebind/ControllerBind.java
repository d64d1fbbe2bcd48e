package com.soltevan.core.routebind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller 映射，可以将 Controller 类映射到指定的 controllerKey
 * <br/>
 * ControllerBind 注解可以带两个参数：controllerKey 用来映射访问的 url；viewPath 用来配置页面存放路径
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)// 注解会在class中存在，运行时可通过反射获取
@Target(ElementType.TYPE)// 接口、类、枚举、注解
public @interface ControllerBind {

    String controllerKey();          // 映射的 controllerKey

    String viewPath() default "";    // 指定页面存放的路径

}
