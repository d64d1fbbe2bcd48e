/*
 * End-to-end tests of the admin console's platform screens, each logged in as admin through
 * WebApp.admin. They cover posts and their users, operation and login logs, login and password
 * rules, split and unified dictionaries, the generic report actions, the SQL and command tools,
 * and the installer. Most tests undo their own changes. Several assume the shipped seed data:
 * organisation 001, job names 01 经理 and 02 职员, and an empty t_report table.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.platform.splitdic.DicService;

import cmdtest.Outside;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlatformTest {

	@Test
	public void postsAreKeptPerOrganisationWithTheirUsers() throws Exception {
		Browser admin = WebApp.admin();
		String screen = admin.get("/myconsole/job").body();
		// The job screen carries the job-name dictionary as "value:label" pairs separated by
		// semicolons.
		assertTrue(screen.contains("经理:经理;职员:职员"));
		assertTrue(admin.post("/myconsole/job/saveUpdate", "oper", "add", "job.jobname", "经理", "job.orgid", "001").body().contains("添加成功"));
		JSONObject page = new JSONObject(admin.post("/myconsole/job/getByPage", "OrgID", "001", "page", "1", "rows", "10").body());
		// The first row of organisation 001's first page is taken as the new job, which assumes
		// 001 had no jobs before.
		String jobid = page.getJSONArray("rows").getJSONObject(0).getString("keyid");
		assertTrue(admin.post("/myconsole/job/saveUpdate", "oper", "edit", "job.keyid", jobid, "job.jobname", "职员").body().contains("保存成功"));

		// Keyid of the admin account; UtilTest shows User.dao.verifyUser("admin") returns this
		// same value.
		String adminKey = "0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5";
		assertTrue(admin.post("/myconsole/job/saveJobUser", "jobid", jobid, "userid", adminKey, "checked", "true").body().contains("设置成功"));
		// After linking, the simple tree, the organisation tree and the user tree all mark the
		// admin as checked, each in its own JSON shape.
		assertTrue(admin.get("/myconsole/job/getSimpleTree?jobid=" + jobid).body().contains("\"checked\":\"true\""));
		JSONArray orgs = new JSONArray(admin.get("/myconsole/job/getOrgTree?id=" + jobid).body());
		assertEquals("true", orgs.getJSONObject(0).getString("checked"));
		JSONObject tree = new JSONObject(admin.get("/myconsole/job/getUserTree?jobid=" + jobid).body());
		assertEquals("true", tree.getJSONArray("User").getJSONObject(0).getString("chk"));
		assertTrue(admin.post("/myconsole/job/saveJobUser", "jobid", jobid, "userid", adminKey, "checked", "false").body().contains("设置成功"));

		// Linked again before deletion so the delete has an associated user to remove and reports
		// that the job's users were deleted too.
		admin.post("/myconsole/job/saveJobUser", "jobid", jobid, "userid", adminKey, "checked", "true");
		assertTrue(admin.post("/myconsole/job/saveUpdate", "oper", "del", "keyid", jobid).body().contains("岗位关联的用户也删除成功"));
	}

	@Test
	public void operationAndLoginLogsAreListed() throws Exception {
		Browser admin = WebApp.admin();
		admin.get("/myconsole/loginfotree");
		// Just opening a console screen writes a t_log row whose optobj ends with the controller
		// name.
		assertTrue(Db.queryLong("select count(*) from t_log where optobj like '%LogInfoTreeController' and optuserid='admin'") > 0);
		JSONObject log = new JSONObject(admin.post("/myconsole/log/getByPage", "page", "1", "rows", "5").body());
		assertTrue(log.getInt("records") > 0);
		JSONObject sorted = new JSONObject(admin.post("/myconsole/log/getByPage", "page", "1", "rows", "5", "sidx", "optobj", "sord", "asc").body());
		// Sorting by optobj keeps the page size, so five rows come back when the log holds at
		// least five.
		assertEquals(5, sorted.getJSONArray("rows").length());

		JSONObject logins = new JSONObject(admin.post("/myconsole/loginlog/getByPage", "page", "1", "rows", "5").body());
		assertTrue(logins.getJSONArray("rows").toString().contains("登录成功"));
	}

	@Test
	public void savedLoginAndPasswordRulesAreShownAndUsed() throws Exception {
		Browser admin = WebApp.admin();
		// With IP binding on, a fresh browser logging in as admin is refused because admin has no
		// bound IP.
		assertEquals("设置成功！", admin.post("/myconsole/dic_loginrule/saveOrUpdate", "FieldName", "BindingIP", "FieldValue", "true").body());
		try {
			assertEquals("该用户还未绑定登录的IP地址！", WebApp.browser().post("/myconsole/loginAction", "userid", "admin", "password", "A123456@").body());
			assertTrue(admin.get("/myconsole/dic_loginrule").body().contains("checked"));
		} finally {
			// Reset in finally because a failed assertion would otherwise leave binding on and
			// lock admin out of every later test.
			Db.update("update dic_loginrule set bindingip='false'");
		}
		assertEquals("设置成功！", admin.post("/myconsole/dic_pwdrule/saveOrUpdate", "FieldName", "ErrorLockNum", "FieldValue", "7").body());
		// The saved value lands in the single-row dic_pwdrule table and appears on the rule
		// screen.
		assertEquals(7, (int) Db.queryInt("select errorlocknum from dic_pwdrule"));
		assertTrue(admin.get("/myconsole/dic_pwdrule").body().contains("7"));
	}

	@Test
	public void splitDictionariesKeepTreesAndRefuseDuplicateIds() throws Exception {
		Browser admin = WebApp.admin();
		assertTrue(admin.get("/myconsole/dic").body().contains("dic_jobname"));
		assertTrue(add(admin, "91", "0").contains("添加成功"));
		assertTrue(add(admin, "9101", "91").contains("添加成功"));
		// A second add with tid 91 is refused, so dictionary ids are unique within the table.
		assertTrue(add(admin, "91", "0").contains("字典编号已经存在"));
		Record child = Db.findFirst("select * from dic_jobname where tid='9101'");
		// The tree path lists every ancestor from the root 0 down to the node itself, and the
		// level counts the steps below root: /0/91/9101/ gives level 2.
		assertEquals("/0/91/9101/", child.getStr("treepath"));
		assertEquals(2, child.getBigDecimal("treelevel").intValue());
		assertTrue(admin.post("/myconsole/dic/saveOrUpdate", "oper", "edit", "dic.tablename", "dic_jobname", "dic.tid", "9101",
				"dic.tname", "主管&助理", "dic.sortid", "2").body().contains("保存成功"));
		JSONArray rows = new JSONObject(admin.get("/myconsole/dic/getByTree?tablename=dic_jobname&nodeid=91").body()).getJSONArray("rows");
		assertEquals("主管&助理", rows.getJSONObject(0).getString("tname"));
		// The ampersand is stored as typed and shown as is in the grid, but the option HTML
		// escapes it to &amp;.
		assertEquals("<option value='9101'>主管&amp;助理</option>", new DicService().getOptionForValues("dic_jobname", "91"));
		String view = admin.get("/myconsole/dic/dicView?TableName=dic_jobname").body();
		assertTrue(view.contains("岗位名称") && view.contains("主管"));
		// Deleting 91 removes its child 9101 too, as the tid like '91%' check confirms.
		assertTrue(admin.post("/myconsole/dic/saveOrUpdate", "oper", "del", "dictablename", "dic_jobname", "tid", "91").body().contains("删除成功"));
		assertNull(Db.findFirst("select * from dic_jobname where tid like '91%'"));

		DicService dic = new DicService();
		// getValues puts a blank "请选择" entry first, then tid:tname pairs joined by semicolons.
		assertEquals(" :请选择;01:经理;02:职员", dic.getValues("dic_jobname"));
		assertEquals("<option value='01'>经理</option><option value='02'>职员</option>", dic.getOptionForValues("dic_jobname", "0"));
		assertEquals("<option value='经理'>经理</option><option value='职员'>职员</option>", dic.getOptionForNames("dic_jobname"));
		// A table name containing a semicolon yields an empty string rather than any values.
		assertEquals("", dic.getValues("dic_jobname;drop"));
	}

	/**
	 * Adds a leaf entry to dic_jobname with sort order 9 under the given parent and returns the
	 * response body; parent 0 means a top-level entry.
	 */
	private static String add(Browser admin, String tid, String parentid) throws Exception {
		return admin.post("/myconsole/dic/saveOrUpdate", "oper", "add", "dic.tablename", "dic_jobname", "dic.tid", tid,
				"dic.tname", "字典" + tid, "dic.isleaf", "true", "dic.sortid", "9", "dic.parentid", parentid).body();
	}

	@Test
	public void unifiedDictionaryKeepsTreePaths() throws Exception {
		Browser admin = WebApp.admin();
		// saveOrUpdate answers a bare "true", while saveOrUpdate2 answers JSON carrying the new
		// keyid and a state flag.
		assertEquals("true", admin.post("/myconsole/datadic/saveOrUpdate", "oper", "add", "dataDic.dicname", "性别").body());
		String parent = Db.queryStr("select keyid from t_datadic where dicname='性别'");
		JSONObject added = new JSONObject(admin.post("/myconsole/datadic/saveOrUpdate2", "oper", "add", "dataDic.dicname", "男",
				"dataDic.parentid", parent).body());
		String child = added.getString("keyid");
		// The child's path runs from root 0 through the parent keyid to its own keyid.
		assertEquals("/0/" + parent + "/" + child + "/", Db.queryStr("select treepath from t_datadic where keyid=?", child));
		JSONArray rows = new JSONObject(admin.get("/myconsole/datadic/getByTree?nodeid=0").body()).getJSONArray("rows");
		// Adding a child turns the parent into a non-leaf in the tree view.
		assertEquals("false", rows.getJSONObject(0).getString("isleaf"));
		assertTrue(new JSONObject(admin.post("/myconsole/datadic/saveOrUpdate2", "oper", "edit", "dataDic.keyid", child,
				"dataDic.dicname", "男性", "dataDic.parentid", parent).body()).getBoolean("state"));

		// With every path wiped, initTree rebuilds them and answers the number of rows it handled,
		// 2 here.
		Db.update("update t_datadic set treepath=null");
		assertEquals("2", admin.get("/myconsole/datadic/initTree").body());
		assertEquals("/0/" + parent + "/" + child + "/", Db.queryStr("select treepath from t_datadic where dicname='男性'"));
		// A delete with an empty keyid removes nothing and answers 0.
		assertEquals("0", admin.post("/myconsole/datadic/saveOrUpdate", "oper", "del", "keyid", "").body());
		// Deleting the parent answers 2, the same count initTree handled, so its child goes with
		// it.
		assertEquals("2", admin.post("/myconsole/datadic/saveOrUpdate", "oper", "del", "keyid", parent).body());
	}

	@Test
	public void reportsUseEveryGenericAction() throws Exception {
		Browser admin = WebApp.admin();
		assertEquals("true", admin.post("/myconsole/report/save", "report.reportname", "月报").body());
		String keyid = Db.queryStr("select keyid from t_report where reportname='月报'");
		assertEquals("true", admin.post("/myconsole/report/update", "report.keyid", keyid, "report.reportname", "月报二").body());
		// update records the logged-in admin's keyid as updateuserid.
		assertEquals("0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5", Db.queryStr("select updateuserid from t_report where keyid=?", keyid));
		assertEquals("true", admin.post("/myconsole/report/saveOrUpdate", "oper", "add", "report.reportname", "周报").body());
		JSONObject added = new JSONObject(admin.post("/myconsole/report/saveOrUpdate2", "oper", "add", "report.reportname", "日报").body());
		assertTrue(added.getBoolean("state"));
		assertTrue(new JSONObject(admin.post("/myconsole/report/saveOrUpdate2", "oper", "edit", "report.keyid", added.getString("keyid"),
				"report.reportname", "日报二").body()).getBoolean("state"));

		assertTrue(admin.get("/myconsole/report/getById?id=" + keyid).body().contains("月报二"));
		// Three reports exist at this point: 月报二, 周报 and 日报二.
		assertEquals(3, new JSONArray(admin.get("/myconsole/report/getAll").body()).length());
		// Paging limits the rows to 2, but records and total count all 3 matches.
		assertEquals(3, new JSONObject(admin.get("/myconsole/report/getByPage?page=1&rows=2&sidx=reportname&sord=desc").body()).getInt("records"));
		assertEquals(3, new JSONObject(admin.get("/myconsole/report/getByEasyUIPage?page=1&rows=2").body()).getInt("total"));
		// getByPage without paging parameters fails, and the failure reaches the client as HTTP
		// 500.
		assertEquals("a failing action answers an error", 500, admin.get("/myconsole/report/getByPage").statusCode());

		assertEquals("true", admin.post("/myconsole/report/delete", "report.keyid", keyid).body());
		assertTrue(new JSONObject(admin.post("/myconsole/report/saveOrUpdate2", "oper", "del", "keyid", added.getString("keyid")).body()).getBoolean("state"));
		admin.post("/myconsole/report/saveOrUpdate", "oper", "del", "keyid", Db.queryStr("select keyid from t_report where reportname='周报'"));
		// Zero only if t_report was empty before the test, since all three created rows are
		// deleted.
		assertEquals(0L, (long) Db.queryLong("select count(*) from t_report"));
	}

	@Test
	public void sqlAndCommandToolsRunWhatTheyAreGiven() throws Exception {
		Browser admin = WebApp.admin();
		// A select returns its rows as JSON.
		assertTrue(admin.post("/myconsole/executeSql/run", "sqls", "select userid from t_user where userid='admin'").body().contains("\"userid\":\"admin\""));
		// Several statements in one request, including a comment line, run together and answer a
		// fixed success text.
		assertEquals("执行成功", admin.post("/myconsole/executeSql/run", "sqls", "update t_systemtitle set systemtype=(select '系统') where keyid='1';\n-- note\n").body());
		// A failing statement answers the database error, which names the missing table.
		assertTrue(admin.post("/myconsole/executeSql/run", "sqls", "update no_such_table set a=1").body().contains("no_such_table"));

		// The root organisation's path is broken on purpose so the command below has something to
		// repair.
		Db.update("update t_org set treepath='x', treelevel=0 where orgid='001'");
		// cmd/run calls the named method on the named class by reflection; OrgService.initTreePath
		// rebuilds the tree path to /0/001/.
		admin.post("/myconsole/cmd/run", "className", "com.soltevan.platform.service.OrgService", "methodName", "initTreePath");
		assertEquals("/0/001/", Db.queryStr("select treepath from t_org where orgid='001'"));
		admin.post("/myconsole/cmd/run", "className", Outside.class.getName(), "methodName", "run");
		// Outside.ran stays false because classes outside the platform's package are not run.
		assertFalse("only the platform's classes run", Outside.ran);
	}

	@Test
	public void installRunsTheBundledScriptAndSavesTheSettings() throws Exception {
		// A browser that is not logged in, since the installer works before any account exists.
		Browser visitor = WebApp.browser();
		assertEquals(200, visitor.get("/install").statusCode());
		JSONObject info = new JSONObject(visitor.get("/install/getDbInfo").body());
		assertEquals("com.mysql.cj.jdbc.Driver", info.getString("Driver"));
		// The installer is pointed at a separate fsm5_install schema so the running fsm5 database
		// is left alone.
		String url = info.getString("Url").replace("/fsm5?", "/fsm5_install?");

		Path settings = Paths.get(Thread.currentThread().getContextClassLoader().getResource("myconfig.properties").toURI());
		// A successful install rewrites myconfig.properties, so its bytes are kept and written
		// back in finally.
		byte[] shipped = Files.readAllBytes(settings);
		try {
			// Checked in this order: a driver that cannot load, then a connection that cannot
			// open, and only then a good setup that runs the script.
			assertEquals("数据库驱动错误", install(visitor, "no.such.Driver", url));
			assertEquals("数据库连接错误", install(visitor, info.getString("Driver"), "jdbc:mysql://127.0.0.1:1/none"));
			assertEquals("数据库脚本初始化成功，请重启中间件进入系统", install(visitor, info.getString("Driver"), url));
			// getDbInfo now reports the URL the install saved.
			assertEquals(url, new JSONObject(visitor.get("/install/getDbInfo").body()).getString("Url"));
		} finally {
			Files.write(settings, shipped);
		}
		// The bundled script created the admin user inside the new schema.
		assertEquals(1L, (long) Db.queryLong("select count(*) from fsm5_install.t_user where userid='admin'"));
	}

	private static String install(Browser visitor, String driver, String url) throws Exception {
		return visitor.post("/install/impl", "DbType", "mysql", "Driver", driver, "Url", url, "User", "fsm5", "Password", "fsm5").body();
	}
}
