/*
 * Runs the platform's command-line tools against the test database: DbBak export and import,
 * SqlImp's main, StandardSql's dump conversion, and the mains of InitRootPerm and MenuService.
 * Each test first calls WebApp.base, so the database has been reloaded and the app is running in
 * this JVM with its Spring beans and Db. Mains that a user runs on their own start in a separate
 * JVM, through WebApp.runMain or a ProcessBuilder. Changed rows, the web root and temporary files
 * are put back in finally.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.jfinal.kit.PathKit;
import com.jfinal.kit.Prop;
import com.jfinal.kit.PropKit;
import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.platform.service.MenuService;
import com.soltevan.platform.util.InitRootPerm;
import com.soltevan.platform.util.SpringContextUtil;
import com.soltevan.platform.util.db.DbBak;
import com.soltevan.platform.util.db.SqlImp;
import com.soltevan.platform.util.db.StandardSql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ConsoleToolsTest {

	/**
	 * The keyid of the built-in role, whose grants InitRootPerm rebuilds.
	 */
	private static final String ROOT_ROLE = "a6e15a92b31848a185ffd3ccbcc0e53e";

	@Test
	public void dbBakExportsAndItsMainImportsBack() throws Exception {
		WebApp.base();
		String schema = Db.queryStr("select database()");
		File file = Files.createTempFile("fsm5", ".xml").toFile();
		// Uses the app's own pool, so comparing the active-connection count before and after shows
		// whether exp and imp give their connection back.
		DruidDataSource dataSource = (DruidDataSource) SpringContextUtil.getBean("dataSource");
		int active = dataSource.getActiveCount();
		DbBak dbBak = new DbBak();
		dbBak.setDs(dataSource);
		dbBak.setSchema(schema);
		dbBak.setSavePath(file.getPath());
		// The title is kept so the restore can be checked and the row put back in finally.
		String title = Db.queryStr("select systemtitle from t_systemtitle where keyid='1'");
		// main restores the fixed file f:/c.xml, relative to the working directory here as in the README
		File fixed = new File("f:/c.xml");
		try {
			assertTrue(dbBak.exp());
			assertEquals("connection given back", active, dataSource.getActiveCount());
			// Changed after the export, so a correct restore shows up as the old title coming
			// back.
			Db.update("update t_systemtitle set systemtitle='导出后修改' where keyid='1'");
			// On systems without drive letters, "f:/c.xml" names a folder f: in the working
			// directory, which finally deletes.
			FileUtils.copyFile(file, fixed);
			// Runs in a separate JVM, as a user runs it, and reads the fixed file.
			WebApp.runMain(DbBak.class);
			assertEquals(title, Db.queryStr("select systemtitle from t_systemtitle where keyid='1'"));

			// a file that fails partway leaves the tables as they were, and every connection is given back
			FileUtils.writeStringToFile(file, "<dataset><table name=\"t_systemtitle\"><column>keyid</column><column>systemtitle</column>"
					+ "<row><value>1</value><value>甲</value></row><row><value>1</value><value>乙</value></row></table></dataset>", "utf-8");
			// The file holds two rows with keyid 1, so the second insert fails; imp returns false
			// and the first row's change must not remain.
			assertFalse(dbBak.imp());
			assertEquals(title, Db.queryStr("select systemtitle from t_systemtitle where keyid='1'"));
			// A path inside a missing folder makes exp fail without keeping a connection.
			dbBak.setSavePath(new File(file.getParentFile(), "no-such-folder/c.xml").getPath());
			assertFalse(dbBak.exp());
			assertEquals(active, dataSource.getActiveCount());
		} finally {
			Db.update("update t_systemtitle set systemtitle=? where keyid='1'", title);
			file.delete();
			FileUtils.deleteDirectory(fixed.getParentFile());
		}
	}

	@Test
	public void sqlImpMainRunsWebRootScriptAndPrintsFailures() throws Exception {
		WebApp.base();
		Prop jdbc = PropKit.use("jdbc.properties");

		// as the README runs it: a folder of the web root's WEB-INF first on the classpath, here with this run's settings
		File root = Files.createTempDirectory("fsm5").toFile();
		File dbsql = new File(root, "WEB-INF/dbsql");
		// The third statement fails on a missing table; the fourth must still run, which gives 2
		// rows.
		FileUtils.writeStringToFile(new File(dbsql, "mysql.sql"), "CREATE TABLE t_sqlimp (keyid varchar(50) NOT NULL, PRIMARY KEY (keyid));\n"
				+ "INSERT INTO t_sqlimp VALUES ('1');\nINSERT INTO t_no_such_table VALUES ('1');\nINSERT INTO t_sqlimp VALUES ('2');\n", "utf-8");
		// Both files are copied from the test classpath, with mysqlUrl and activitiUrl set to this
		// run's values, so the child JVM reaches the same databases.
		for (String name : new String[] { "myconfig.properties", "jdbc.properties" }) {
			Properties settings = new Properties();
			try (InputStream in = getClass().getResourceAsStream("/" + name); OutputStream out = new FileOutputStream(new File(dbsql, name))) {
				settings.load(in);
				settings.setProperty("mysqlUrl", jdbc.get("mysqlUrl"));
				settings.setProperty("activitiUrl", jdbc.get("activitiUrl"));
				settings.store(out, null);
			}
		}
		try {
			// The dbsql folder goes before the test classpath, so its files shadow the test
			// resources of the same names.
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					dbsql.getPath() + File.pathSeparator + System.getProperty("java.class.path"), SqlImp.class.getName()).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A failing statement is printed but is not fatal: the process must still exit 0 and
			// name the table.
			assertTrue(output, process.waitFor(300, TimeUnit.SECONDS) && process.exitValue() == 0);
			assertTrue(output, output.contains("t_no_such_table"));
			assertEquals(2L, (long) Db.queryLong("select count(*) from t_sqlimp"));
		} finally {
			Db.update("drop table if exists t_sqlimp");
			FileUtils.deleteDirectory(root);
		}
	}

	@Test
	public void standardSqlTurnsDumpIntoFourScriptsAndMysqlScriptRuns() throws Exception {
		WebApp.base();
		File root = Files.createTempDirectory("fsm5").toFile();
		File dbsql = new File(root, "src/main/webapp/WEB-INF/dbsql");
		// Writes a dump with CRLF lines, backtick names, a secondary key, an ENGINE clause, and
		// backslash-escaped quotes and \r\n inside values.
		FileUtils.writeStringToFile(new File(dbsql, "fsm5.sql"), "/*\r\nNavicat MySQL Data Transfer\r\n*/\r\n\r\nSET FOREIGN_KEY_CHECKS=0;\r\n\r\n"
				+ "DROP TABLE IF EXISTS `t_stdsql`;\r\nCREATE TABLE `t_stdsql` (\r\n  `ID` varchar(50) NOT NULL COMMENT '主键',\r\n  `num` int(11) NOT NULL,\r\n"
				+ "  `content` longtext,\r\n  PRIMARY KEY (`ID`),\r\n  KEY `idx_num` (`num`)\r\n) ENGINE=InnoDB DEFAULT CHARSET=utf8 COMMENT='测试表';\r\n\r\n"
				+ "INSERT INTO `t_stdsql` VALUES ('1', '1', 'it\\'s');\r\nINSERT INTO `t_stdsql` VALUES ('2', '2', '{\\\"a\\\":\\\"x\\r\\ny\\\"}');\r\n", "utf-8");
		Prop jdbc = PropKit.use("jdbc.properties");
		try {
			// PathKit is global; the four scripts are written beside fsm5.sql under this root's
			// src/main/webapp/WEB-INF/dbsql, as the reads below expect.
			PathKit.setWebRootPath(root.getPath());
			StandardSql.main(new String[0]);
			String mysql = FileUtils.readFileToString(new File(dbsql, "mysql.sql"), "utf-8");
			// The MySQL output drops the backticks, the secondary key and the ENGINE clause,
			// comments out DROP TABLE, and turns int(11) into int.
			assertFalse(mysql, mysql.contains("`") || mysql.contains("KEY idx_num") || mysql.contains("ENGINE"));
			assertTrue(mysql, mysql.contains("-- DROP TABLE t_stdsql") && mysql.contains("num int NOT NULL") && mysql.contains("content longtext"));
			for (String db : new String[] { "oracle", "sqlserver", "dm" }) {
				String script = FileUtils.readFileToString(new File(dbsql, db + ".sql"), "utf-8");
				// The other dialects double the quote, turning 'it\'s' into 'it''s', and map
				// longtext to text on SQL Server and to clob otherwise.
				assertTrue(script, script.contains("'it''s'") && script.contains(db.equals("sqlserver") ? "content text" : "content clob"));
			}
			// SqlImp.exec reads from the web root's WEB-INF/dbsql, so the root moves to the
			// temporary webapp folder; "" means no statement failed.
			PathKit.setWebRootPath(new File(root, "src/main/webapp").getPath());
			assertEquals("", SqlImp.exec("mysql", jdbc.get("mysqlDriver"), jdbc.get("mysqlUrl"), jdbc.get("mysqlUser"), jdbc.get("mysqlPassword")));
			assertEquals("it's", Db.queryStr("select content from t_stdsql where id='1'"));
			// The \r\n escapes inside the value are dropped, so 'x\r\ny' comes back as xy.
			assertEquals("{\"a\":\"xy\"}", Db.queryStr("select content from t_stdsql where id='2'"));
		} finally {
			// Restored because the app and later tests resolve files from the shared web root.
			PathKit.setWebRootPath(WebApp.WEB_ROOT);
			Db.update("drop table if exists t_stdsql");
			FileUtils.deleteDirectory(root);
		}
	}

	@Test
	public void initRootPermGivesBuiltInRoleEveryMenuSiteColumnAndOrg() throws Exception {
		WebApp.base();
		// A new site and column, so the rebuilt grants must cover rows beyond the seed data.
		Db.update("insert into t_site(siteid,sitename) values('s_perm','测试站点')");
		Db.update("insert into t_column(columnid,columnname,siteid) values('c_perm','测试栏目','s_perm')");
		// The role's grants are cleared, so every grant counted below comes from the main.
		Db.update("delete from t_role_perm where roleid=?", ROOT_ROLE);
		try {
			WebApp.runMain(InitRootPerm.class);
			// Counts the items that lack a grant: menus by keyid with their stype as permtype,
			// orgs, sites, and columns matched on their siteid as well.
			String missing = "select (select count(*) from t_menu m where not exists(select 1 from t_role_perm p where p.roleid=? and p.permid=m.keyid and p.permtype=m.stype))"
					+ "+(select count(*) from t_org o where not exists(select 1 from t_role_perm p where p.roleid=? and p.permid=o.orgid and p.permtype='org'))"
					+ "+(select count(*) from t_site s where not exists(select 1 from t_role_perm p where p.roleid=? and p.permid=s.siteid and p.permtype='site'))"
					+ "+(select count(*) from t_column c where not exists(select 1 from t_role_perm p where p.roleid=? and p.permid=c.columnid and p.permtype='column' and p.siteid=c.siteid))";
			assertEquals(0, Db.queryNumber(missing, ROOT_ROLE, ROOT_ROLE, ROOT_ROLE, ROOT_ROLE).intValue());
			// The grant count must equal the item count, so with nothing missing there are no
			// extra or duplicate grants.
			assertEquals(Db.queryNumber("select (select count(*) from t_menu)+(select count(*) from t_org)+(select count(*) from t_site)+(select count(*) from t_column)").intValue(),
					Db.queryNumber("select count(*) from t_role_perm where roleid=?", ROOT_ROLE).intValue());
		} finally {
			// The cleanup also removes the grants made for the two inserted items.
			Db.update("delete from t_role_perm where permid in ('s_perm','c_perm')");
			Db.update("delete from t_column where columnid='c_perm'");
			Db.update("delete from t_site where siteid='s_perm'");
		}
	}

	@Test
	public void menuServiceMainRecomputesTreePaths() throws Exception {
		WebApp.base();
		// Corrupts a parent menu and its child; the main must rebuild both, giving /0/m03/ for
		// m03, the child's path under it, and level 2 for m0304.
		Db.update("update t_menu set treepath='/0/wrong/', treelevel=9 where keyid in ('m03','m0304')");
		WebApp.runMain(MenuService.class);
		assertEquals("/0/m03/", Db.queryStr("select treepath from t_menu where keyid='m03'"));
		assertEquals("/0/m03/m0304/", Db.queryStr("select treepath from t_menu where keyid='m0304'"));
		assertEquals(2, Db.queryNumber("select treelevel from t_menu where keyid='m0304'").intValue());
	}
}
