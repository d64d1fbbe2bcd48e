/*
 * Turns the dump fsm5.sql into common SQL text with regular-expression replacements, then derives
 * mysql.sql, oracle.sql, sqlserver.sql and dm.sql beside it. Each step works on the whole file as
 * one string, so the order of the replacements matters. Any failure is printed and skips the
 * writes that remain.
 */
package com.soltevan.platform.util.db;

import com.jfinal.kit.PathKit;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @Description: 标准化SQL
 * 
 */
public class StandardSql {
	/**
	 * 生成SQL标准化脚本
	 */
	public static void make() {

		try {
			String content = FileUtils.readFileToString(new File(PathKit.getWebRootPath() + "/src/main/webapp/WEB-INF/dbsql/fsm5.sql"), "utf-8");

			// 统一成clob
			content = content.replaceAll("`", "")
					// MySql
					.replaceAll("([ \t]+)longtext([ \t,]*)", " clob $2").replaceAll("ENGINE=InnoDB DEFAULT CHARSET=utf8", "") // Mysql后缀
					.replaceAll("DROP TABLE IF EXISTS ([^;]*);", "-- DROP TABLE $1")
					.replaceAll("SET FOREIGN_KEY_CHECKS=0;", "")
					.replaceAll("/\\*([^\\*]+)\\*/", "");
			// View移除
			content = content.replaceAll("DROP VIEW IF EXISTS ([^;]*);", "-- DROP VIEW $1").replaceAll("ALGORITHM=UNDEFINED DEFINER=root@% SQL SECURITY DEFINER ", "");
			// 注释
			content = content.replaceAll("COMMENT='([^']+)';", ";\r\n -- $1").replaceAll("COMMENT '([^']+)',", ", -- $1");
			// Only int(n) with spaces on both sides is simplified, so "id int(11) NOT NULL"
			// becomes "id int NOT NULL", while bigint(20) is left alone.
			content = content.replaceAll(" int(\\(\\d+\\)) ", " int ");
			// 处理Json数据
			content = content.replaceAll("\\x5c\\x72", "").replaceAll("\\x5c\\x6e", "").replaceAll("\\x5c\\x22", "\"");
			// 其他
			content = content.replaceAll("PRIMARY KEY \\(ID\\),", "PRIMARY KEY \\(ID\\)");
			// These two patterns need lines that end in CRLF; in a file with bare LF endings the
			// KEY and CONSTRAINT lines stay.
			content = content.replaceAll("\\s{2}KEY(.*)\r\n", "");
			content = content.replaceAll("\\s{2}CONSTRAINT(.*)\r\n", "");

			String mysql = content.replaceAll("([ \t]+)clob([ \t,]*)", " longtext $2");
			// Mysql 写入
			FileUtils.writeStringToFile(new File(PathKit.getWebRootPath() + "/src/main/webapp/WEB-INF/dbsql/mysql.sql"), mysql, "utf-8");

			// Oracle标准化
			String oracle = content.replaceAll("\\x5c\\x27", "\\'\\'");
			// Oracle 写入
			FileUtils.writeStringToFile(new File(PathKit.getWebRootPath() + "/src/main/webapp/WEB-INF/dbsql/oracle.sql"), oracle, "utf-8");

			// SqlServer标准化
			String sqlserver = content.replaceAll("([ \t]+)clob([ \t,]*)", " text $2").replaceAll("\\x5c\\x27", "\\'\\'");

			// SqlServer 写入
			FileUtils.writeStringToFile(new File(PathKit.getWebRootPath() + "/src/main/webapp/WEB-INF/dbsql/sqlserver.sql"), sqlserver, "utf-8");

			// 达梦标准化
			String dm = content.replaceAll("\\x5c\\x27", "\\'\\'");
			// 达梦 写入
			FileUtils.writeStringToFile(new File(PathKit.getWebRootPath() + "/src/main/webapp/WEB-INF/dbsql/dm.sql"), dm, "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		make();
	}
}
