/*
 * Maps a field name to a name in the configured naming style.
 */
package com.soltevan.core.tablebind;

/**
 * 指定配置名称风格的接口
 */
public interface INameStyle {
   public String name(String fieldName);
}
