/*
 * Drives the administration screens as the logged-in administrator over HTTP, and checks their
 * effects both in the answers and directly in the tables through Db. Each test creates its own
 * user, role, organisation or menu and follows it through add, list, edit and delete, and it
 * restores any rule or setting it changed. All tests share one database that is reloaded once per
 * JVM, so rows a test leaves behind are visible to later tests.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jfinal.kit.HashKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AdminTest {

	@Test
	public void usersAreAddedListedEditedResetAndDeleted() throws Exception {
		Browser admin = WebApp.admin();
		// Fields named user.* bind the form to the user model; the app makes the keyid, so the
		// next line reads it back from the table.
		assertTrue(admin.post("/myconsole/user/saveOrUpdate", "oper", "add", "user.userid", "usr1", "user.username", "用户一",
				"user.orgid", "001").body().contains("\"flag\":true"));
		String keyid = Db.queryStr("select keyid from t_user where userid='usr1'");

		// A jqGrid-style search for userids that begin with ("bw") "usr"; records must be 1, so no
		// other test may add a userid starting with usr.
		String filters = "{\"groupOp\":\"AND\",\"rules\":[{\"field\":\"userid\",\"op\":\"bw\",\"data\":\"usr\"}]}";
		JSONObject page = new JSONObject(admin.post("/myconsole/user/getByPage", "OrgID", "001", "page", "1", "rows", "10",
				"_search", "true", "filters", filters, "sidx", "userid", "sord", "desc").body());
		assertEquals(1, page.getInt("records"));
		assertEquals("用户一", page.getJSONArray("rows").getJSONObject(0).getString("username"));

		admin.post("/myconsole/user/saveOrUpdate", "oper", "edit", "user.keyid", keyid, "user.username", "用户甲");
		// Stores a visibly wrong password, so the reset below can be seen to overwrite it.
		Db.update("update t_user set userpwd='x' where keyid=?", keyid);
		// initPass answers "1" once it has reset the password.
		assertEquals("1", admin.post("/myconsole/user/initPass", "keyid", keyid).body());
		Record user = Db.findById("t_user", "keyid", keyid);
		assertEquals("用户甲", user.getStr("username"));
		// The value stored by a reset while the default setting is in place.
		assertEquals("ab0c2eade54f3ef43595233be1fd4326", user.getStr("userpwd"));
		// Changes the live properties the app reads. It is restored in finally because other tests
		// log new users in with A123456@ and so rely on that being the default.
		WebApp.setting("defaultPassword", "B654321@");
		try {
			admin.post("/myconsole/user/initPass", "keyid", keyid);
			// The reset therefore stores the MD5 of whatever defaultPassword holds at the time of
			// the call.
			assertEquals(HashKit.md5("B654321@"), Db.queryStr("select userpwd from t_user where keyid=?", keyid));
		} finally {
			WebApp.setting("defaultPassword", "A123456@");
		}

		// The organisation tree read from the root path /0/ lists org 001.
		assertTrue(admin.get("/myconsole/user/getJsonTree?treepath=/0/").body().contains("\"orgid\":\"001\""));

		// Adds a role link for the user, so deleting the user must also remove it; the answer
		// reports that the linked roles were deleted too.
		Db.update("insert into t_user_role(keyid,roleid,userkeyid) values('ur-usr1','a6e15a92b31848a185ffd3ccbcc0e53e',?)", keyid);
		assertTrue(admin.post("/myconsole/user/saveOrUpdate", "oper", "del", "keyid", keyid).body().contains("用户关联的角色也删除成功"));
		assertNull(Db.findById("t_user_role", "keyid", "ur-usr1"));
	}

	@Test
	public void passwordChangeFollowsRulesAndOldPassword() throws Exception {
		Browser admin = WebApp.admin();
		admin.post("/myconsole/user/saveOrUpdate", "oper", "add", "user.userid", "pwd1", "user.username", "改密", "user.orgid", "001");
		Browser user = WebApp.browser();
		// A new user logs in with the default password and, while still holding it, is offered
		// changePwd in the console.
		assertEquals("ok", user.post("/myconsole/loginAction", "userid", "pwd1", "password", "A123456@").body());
		assertTrue(user.get("/myconsole").body().contains("changePwd"));

		// With both rule flags on, a new password must contain a digit; the flags are reset in
		// finally so later tests are not held to them.
		Db.update("update dic_pwdrule set makepwdflag='true', makenumberflag='true' where keyid='1'");
		try {
			// The old password is right but the new one has no digit, so the change is refused for
			// the missing digit.
			assertEquals("新密码需要包含数字，请重新设置！", user.post("/myconsole/user/changePwd", "oldpwd", "A123456@", "newpwd", "Abcdefgh!").body());
			// The new password meets the rules, but the wrong old password is refused.
			assertEquals("旧密码错误", user.post("/myconsole/user/changePwd", "oldpwd", "bad", "newpwd", "Abcdefg1!").body());
			assertEquals("修改成功", user.post("/myconsole/user/changePwd", "oldpwd", "A123456@", "newpwd", "Abcdefg1!").body());
		} finally {
			Db.update("update dic_pwdrule set makepwdflag='false', makenumberflag='false' where keyid='1'");
		}
		// Only the one successful change is recorded in the password history.
		assertEquals(1L, (long) Db.queryLong("select count(*) from t_historypwd where userid='pwd1'"));
		String console = user.get("/myconsole").body();
		// Once the password is no longer the default, the console drops changePwd and shows the
		// normal logout link.
		assertFalse(console.contains("changePwd"));
		assertTrue(console.contains("/myconsole/logout"));
	}

	@Test
	public void rolesAreKeptSoftDeletedAndAssignedToUsers() throws Exception {
		Browser admin = WebApp.admin();
		// Only rolename is sent; the app makes the keyid, which the next line reads back by name.
		assertTrue(admin.post("/myconsole/role/saveOrUpdate", "oper", "add", "role.rolename", "审计员").body().contains("添加成功"));
		String roleid = Db.queryStr("select keyid from t_role where rolename='审计员'");
		JSONObject page = new JSONObject(admin.post("/myconsole/role/getByPage", "page", "1", "rows", "50").body());
		assertTrue(page.getJSONArray("rows").toString().contains("审计员"));
		assertTrue(admin.post("/myconsole/role/saveOrUpdate", "oper", "edit", "role.keyid", roleid, "role.rolename", "审计").body().contains("保存成功"));

		// The t_user keyid that this test hands to saveUserRole as the user to assign.
		String adminKey = "0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5";
		assertEquals("true", admin.post("/myconsole/role/saveUserRole", "roleid", roleid, "userkeyid", adminKey, "checked", "true").body());
		// Lists org 001's users for this role, with chk "true" marking those assigned; the first
		// entry must be the user assigned above.
		JSONArray users = new JSONObject(admin.get("/myconsole/role/getOrgAndPerson?roleid=" + roleid + "&id=001").body()).getJSONArray("User");
		assertEquals("true", users.getJSONObject(0).getString("chk"));
		assertEquals("true", admin.post("/myconsole/role/saveUserRole", "roleid", roleid, "userkeyid", adminKey, "checked", "false").body());

		// Deletion is soft: the row stays with isornot "1", and getByPage no longer lists it.
		assertTrue(admin.post("/myconsole/role/saveOrUpdate", "oper", "del", "keyid", roleid).body().contains("删除成功"));
		assertEquals("1", Db.queryStr("select isornot from t_role where keyid=?", roleid));
		assertFalse(new JSONObject(admin.post("/myconsole/role/getByPage", "page", "1", "rows", "50").body()).toString().contains(roleid));
	}

	@Test
	public void organisationsKeepTreePathsAndRefuseDeletingParents() throws Exception {
		Browser admin = WebApp.admin();
		// The org gets parent 001, and sortid 9 orders it among 001's children.
		assertTrue(admin.post("/myconsole/org/saveOrUpdate", "oper", "add", "org.orgid", "00190", "org.orgname", "分部",
				"org.parentid", "001", "org.sortid", "9").body().contains("添加成功"));
		Record org = Db.findFirst("select * from t_org where orgid='00190'");
		// treepath is the parent's path plus the org's own orgid, so /0/001/ plus 00190/, and
		// treelevel 2 counts the ids after the root 0.
		assertEquals("/0/001/00190/", org.getStr("treepath"));
		assertEquals(2, org.getBigDecimal("treelevel").intValue());
		assertTrue(admin.get("/myconsole/org/getJsonTree?nodeid=001").body().contains("分部"));
		assertTrue(admin.post("/myconsole/org/saveOrUpdate", "oper", "edit", "org.orgid", "00190", "org.orgname", "分部二",
				"org.parentid", "001").body().contains("修改成功"));

		// The option lists give "id:-name" for org 00190 in the select editor, and an HTML option
		// indented with two &nbsp;.
		assertTrue(admin.get("/myconsole/org/getOrgOption").body().contains("00190:-分部二"));
		assertTrue(admin.get("/myconsole/org/getOrgHtmlOption").body().contains("<option value='00190'>&nbsp;&nbsp;分部二</option>"));
		// Parent choices start with the empty ":请选择" entry and leave out the org being edited; for
		// orgid 90, which matches no org, 00190 is listed with its full name path /总部/分部二.
		assertEquals(":请选择;001:/总部", admin.get("/myconsole/org/getParentOrgOption?orgid=00190").body());
		assertEquals(":请选择;001:/总部;00190:/总部/分部二", admin.get("/myconsole/org/getParentOrgOption?orgid=90").body());

		// An org that still has children can't be deleted; once it has none, the leaf can.
		assertTrue(admin.post("/myconsole/org/saveOrUpdate", "oper", "del", "orgid", "001").body().contains("请先删除下级机构"));
		assertTrue(admin.post("/myconsole/org/saveOrUpdate", "oper", "del", "orgid", "00190").body().contains("删除成功"));
		assertNull(Db.findFirst("select * from t_org where orgid='00190'"));
	}

	@Test
	public void menusKeepTreePathsAndPermissionTreesListThem() throws Exception {
		Browser admin = WebApp.admin();
		assertTrue(admin.post("/myconsole/menu/saveOrUpdate", "oper", "add", "menu.menuid", "audit", "menu.menuname", "审计",
				"menu.parentid", "m01", "menu.sortid", "8").body().contains("添加成功"));
		Record menu = Db.findFirst("select * from t_menu where menuid='audit'");
		// Unlike orgs, a menu's treepath is built from keyids and not from menuid: /0/m01/ plus
		// the generated keyid.
		assertEquals("/0/m01/" + menu.getStr("keyid") + "/", menu.getStr("treepath"));
		assertTrue(admin.get("/myconsole/menu/getMenuJson").body().contains("\"text\":\"审计\""));
		// Edits find the menu by its keyid.
		admin.post("/myconsole/menu/saveOrUpdate", "oper", "edit", "menu.keyid", menu.getStr("keyid"), "menu.menuname", "审计二");
		assertEquals("审计二", Db.queryStr("select menuname from t_menu where menuid='audit'"));

		// The permission trees for the built-in role: flag "1" with the menu list, then the org,
		// site and column lists that include the rows inserted here.
		JSONObject perm = new JSONObject(admin.get("/myconsole/perm/getMenu?roleid=a6e15a92b31848a185ffd3ccbcc0e53e").body());
		assertEquals("1", perm.getString("flag"));
		assertTrue(perm.getJSONArray("Menu").toString().contains("审计二"));
		assertTrue(admin.get("/myconsole/perm/getOrg?roleid=a6e15a92b31848a185ffd3ccbcc0e53e").body().contains("\"permid\":\"001\""));
		Db.update("insert into t_site(siteid,sitename,sortid) values('s1','站点',1)");
		Db.update("insert into t_column(columnid,columnname,siteid,sortid) values('c1','栏目','s1',1)");
		assertTrue(admin.get("/myconsole/perm/getSite?roleid=a6e15a92b31848a185ffd3ccbcc0e53e").body().contains("站点"));
		assertTrue(admin.get("/myconsole/perm/getColumn?roleid=a6e15a92b31848a185ffd3ccbcc0e53e&siteid=s1").body().contains("栏目"));
		// a user without the built-in role sees the columns it made in the asked site only
		admin.post("/myconsole/user/saveOrUpdate", "oper", "add", "user.userid", "col1", "user.username", "栏目员", "user.orgid", "001");
		// col1 made column c2 in site s1 and column c3 in site s2.
		Db.update("insert into t_column(columnid,columnname,siteid,userid) values('c2','自建一','s1','col1'),('c3','自建二','s2','col1')");
		Browser editor = WebApp.browser();
		editor.post("/myconsole/loginAction", "userid", "col1", "password", "A123456@");
		// Although roleid names the built-in role, col1's answer for s1 holds only its own c2 and
		// not c3 from s2.
		String own = editor.get("/myconsole/perm/getColumn?roleid=a6e15a92b31848a185ffd3ccbcc0e53e&siteid=s1").body();
		assertTrue(own, own.contains("自建一") && !own.contains("自建二"));
		Db.update("delete from t_user where userid='col1'");
		Db.update("delete from t_column where columnid in ('c2','c3')");

		// Removes the test menu so later tests see the seeded menu tree.
		assertTrue(admin.post("/myconsole/menu/saveOrUpdate", "oper", "del", "keyid", menu.getStr("keyid")).body().contains("删除成功"));
	}
}
