package com.soltevan.core.tablebind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table 映射，将实体类绑定到指定表
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableBind {

    /**
     * table 与 pojo 映射
     */
    String tableName();

    /**
     * 表的主键名称
     */
    String pkName() default "";

    /**
     * 数据源配置名称
     */
    String configName() default "main";

}
