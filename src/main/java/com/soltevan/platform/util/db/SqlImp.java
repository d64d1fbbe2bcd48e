/*
 * Runs a database script file against a JDBC connection and reports statement errors as text. The
 * no-argument exec reads the database type and its connection settings from myconfig.properties
 * and passes them to the five-argument exec. That method runs the script under WEB-INF/dbsql named
 * after the type, with auto-commit on, carrying on past statements that fail. A separate helper
 * turns a string into hex digits.
 */
package com.soltevan.platform.util.db;

import com.soltevan.platform.config.MyConfig;
import com.jfinal.kit.PathKit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.log4j.Logger;

public class SqlImp {
	static Logger logger = Logger.getLogger(SqlImp.class);

	/**
	 * db picks the script WEB-INF/dbsql/<db>.sql under the web root; for example, "mysql" reads
	 * mysql.sql. Returns the error log of failed statements, or "" when all succeed. Driver,
	 * connection and script file errors return a fixed message instead.
	 */
	public static String exec(String db, String driver, String url, String user, String password) {
		String message = "";
		Connection conn = null;
		Reader reader = null;
		try {
			// Loading the driver class by name lets DriverManager find it for the URL; a missing
			// class gives the driver error message.
			Class.forName(driver);
			conn = DriverManager.getConnection(url, user, password);
			ScriptRunner runner = new ScriptRunner(conn);

			// 添加错误日志。如果 runner.setErrorLogWriter(null)，则不输出错误日志
			// ，如果setErrorLogWriter(writer) ，其中 writer 为 PrintWriter或或它的子类对象，。
			// 那么将将错误输出
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			// Each failing statement's error goes into result, which becomes the returned message;
			// because the runner does not stop on errors, the message can hold several of them.
			runner.setErrorLogWriter(printWriter);

			runner.setAutoCommit(true);

			// 设置在执行sql语句发生错误的应对方式，如果runner.setStopOnError(true)，则一旦发生错误，那么不会再执行以后的语句，
			// 如果runner.setStopOnError(false),那么，在遇到错误后，不会停止后续语句的执行
			runner.setStopOnError(false);

			// 开始执行sql脚本

			Vector<InputStream> vector = new Vector<InputStream>();
			// 想要连接起来的所有文件在这里
			InputStream standard = new FileInputStream(PathKit.getWebRootPath() + "/WEB-INF/dbsql/" + db + ".sql");
			// Streams added to the vector are read one after another as a single script; only the
			// one file is added here.
			vector.addElement(standard);
			Enumeration<InputStream> enu = vector.elements();
			// 声明SequenceInputStream对象 设定连接的文件的流的数组的访问
			SequenceInputStream sis = new SequenceInputStream(enu);
			// 把SequenceInputStream类提供的流转化为对字节流的读访问
			InputStreamReader isr = new InputStreamReader(sis, "utf-8");
			// 提供对字符文件的读操作的流
			reader = new BufferedReader(isr);
			// With auto-commit on, each statement that succeeds stays committed even if later ones
			// fail.
			runner.runScript(reader);
			message = result.toString();

		} catch (IOException e) {
			e.printStackTrace();
			message = "脚本文件读取错误";
		} catch (ClassNotFoundException e) {
			// 驱动
			logger.info(e.getMessage());
			message = "数据库驱动错误";
		} catch (SQLException e) {
			// 连接
			logger.info(e.getMessage());
			message = "数据库连接错误";
		} finally {
			// 关闭脚本文件和连接
			try {
				if (reader != null) reader.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	// 来将字符串转换为16进制的，得到的结果全部是小写
	public static String stringToHexString(String strPart) {
		String hexString = "";
		for (int i = 0; i < strPart.length(); i++) {
			int ch = strPart.charAt(i);
			// Each char is written with no padding, so "Az" gives "41" + "7a" = "417a", but a tab
			// gives just "9".
			String strHex = Integer.toHexString(ch);
			hexString = hexString + strHex;
		}
		return hexString;
	}

	public static String exec() {
		String message = "";
		try {
			PropertiesConfiguration myconfig = new PropertiesConfiguration("myconfig.properties");
			String db = myconfig.getString("db");
			// Keys use the db value as a prefix: db=mysql reads mysqlUrl, mysqlDriver, mysqlUser
			// and mysqlPassword.
			String jdbcUrl = myconfig.getString(db + "Url");
			message = exec(db, myconfig.getString(db + "Driver"), jdbcUrl, myconfig.getString(db + "User"), myconfig.getString(db + "Password"));
		} catch (ConfigurationException e) {
			// A configuration error is printed and the empty message is returned.
			e.printStackTrace();
		}
		return message;
	}

	public static void main(String[] args) {
		MyConfig mc = new MyConfig();
		mc.initConsole();

		String str = exec();
		System.out.println(str);
	}
}
