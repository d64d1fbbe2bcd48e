package com.jfinal.plugin.activerecord.dialect;

/**
 * 达梦数据库方言：达梦兼容Oracle语法
 */
public class DMDialect extends OracleDialect {
}
