/*
 * Checks that platform users, roles and user-role links are copied into the workflow engine's
 * identity tables on the "activiti" datasource. The copy is triggered three ways: as a main
 * program, through execute(null), or from the role screen's link action. Each test builds fresh
 * rows with arrange, runs one of these, and checks the copies with assertMirrored.
 */
package com.soltevan.workflow;

import static org.junit.Assert.assertEquals;

import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.core.MyUtil;

import org.junit.Test;

public class ActivitiAdapterTest {

	/** A new user and role in the platform tables; linked when link is set. Returns {user keyid, role keyid}. */
	private static String[] arrange(boolean link) throws Exception {
		WebApp.base();
		String user = MyUtil.getUUID(), role = MyUtil.getUUID();
		// The userid is "u" plus the first 10 characters of the UUID, so each run inserts its own
		// login name.
		Db.update("insert into t_user(keyid,userid,username) values(?,?,?)", user, "u" + user.substring(0, 10), "同步用户");
		Db.update("insert into t_role(keyid,rolename) values(?,?)", role, "同步角色");
		if (link) {
			// Only the linked case gets a t_user_role row; the role-screen test starts unlinked
			// and creates the link itself.
			Db.update("insert into t_user_role(keyid,roleid,userkeyid) values(?,?,?)", MyUtil.getUUID(), role, user);
		}
		return new String[] { user, role };
	}

	private static long count(String sql, Object... paras) {
		return Db.use("activiti").queryLong(sql, paras);
	}

	/**
	 * memberships is the expected row count for this exact user and group pair: 1 after linking, 0
	 * after unlinking.
	 */
	private static void assertMirrored(String user, String role, int memberships) {
		assertEquals("同步用户", Db.use("activiti").queryStr("select FIRST_ from act_id_user where ID_=?", user));
		assertEquals("同步角色", Db.use("activiti").queryStr("select NAME_ from act_id_group where ID_=?", role));
		assertEquals(memberships, count("select count(*) from act_id_membership where USER_ID_=? and GROUP_ID_=?", user, role));
	}

	@Test
	public void mainMirrorsUsersRolesAndMemberships() throws Exception {
		String[] ids = arrange(true);
		WebApp.runMain(ActivitiAdapter.class);
		assertMirrored(ids[0], ids[1], 1);
		// Compares whole-table counts, so every platform user must have a workflow user, not just
		// the new one.
		assertEquals(Db.queryLong("select count(*) from t_user"), Long.valueOf(count("select count(*) from act_id_user")));
	}

	@Test
	public void executeAsQuartzMirrorsAdditionsAndRemovals() throws Exception {
		String[] ids = arrange(true);
		// No job context is passed; the sync must run with null.
		new ActivitiAdapter().execute(null);
		assertMirrored(ids[0], ids[1], 1);

		// Only the platform user is deleted. The next run must drop its workflow user and
		// membership, and the leftover t_user_role link must be gone too.
		Db.update("delete from t_user where keyid=?", ids[0]);
		new ActivitiAdapter().execute(null);
		assertEquals(0, count("select count(*) from act_id_user where ID_=?", ids[0]));
		assertEquals(0, count("select count(*) from act_id_membership where USER_ID_=?", ids[0]));
		assertEquals(0, Db.queryLong("select count(*) from t_user_role where userkeyid=?", ids[0]).longValue());
	}

	@Test
	public void assigningAUserToARoleSyncsTheWorkflowMembership() throws Exception {
		String[] ids = arrange(false);
		WebApp.Browser admin = WebApp.admin();
		// checked goes last so the same path links with true and unlinks with false.
		String path = "/myconsole/role/saveUserRole?roleid=" + ids[1] + "&userkeyid=" + ids[0] + "&checked=";
		assertEquals("true", admin.post(path + "true").body());
		assertMirrored(ids[0], ids[1], 1);
		assertEquals("true", admin.post(path + "false").body());
		assertMirrored(ids[0], ids[1], 0);
	}
}
