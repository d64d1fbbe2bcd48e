/*
 * Checks the console's login flow over HTTP: the login page and its redirects, the console shown
 * with and without the default password, logout, every menu screen, the captcha when it is
 * switched on, and locking after failed logins. A test resets any rule or setting it changes in
 * finally, because the database and the app settings are shared by all tests in the JVM.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.interceptor.SessionContext;

import java.net.http.HttpResponse;

import org.junit.Test;

public class ConsoleTest {

	@Test
	public void loginOpensConsoleAtPasswordPageAndLogoutEndsSession() throws Exception {
		Browser visitor = WebApp.browser();
		// A visitor without a session who asks for a protected screen is redirected to the login
		// page.
		HttpResponse<String> guarded = visitor.get("/myconsole/log");
		assertEquals(302, guarded.statusCode());
		assertTrue(guarded.headers().firstValue("Location").get().endsWith("/myconsole/login"));
		assertTrue(visitor.get("/myconsole/login").body().contains("综合管理平台"));

		Browser admin = WebApp.admin();
		String console = admin.get("/myconsole").body();
		// The administrator still has the default password, so the console offers changePwd.
		assertTrue(console.contains("changePwd"));
		// With another stored password, the same session gets the full console. The default is put
		// back in finally so later admin logins still work.
		Db.update("update t_user set userpwd=md5('Other123!') where userid='admin'");
		try {
			console = admin.get("/myconsole").body();
		} finally {
			Db.update("update t_user set userpwd=md5('A123456@') where userid='admin'");
		}
		assertTrue(console.contains("综合管理平台") && console.contains("/myconsole/user") && console.contains("数据库备份"));
		assertTrue(Db.queryLong("select count(*) from t_loginlog where optuserid='admin' and doflag='成功'") > 0);

		assertEquals(302, admin.get("/myconsole/logout").statusCode());
		assertEquals(302, admin.get("/myconsole/log").statusCode());
		assertEquals(200, admin.get("/myconsole/register").statusCode());
		assertEquals("无权限访问", admin.get("/myconsole/unauthorized").body());
	}

	@Test
	public void everyMenuOpensItsScreen() throws Exception {
		Browser admin = WebApp.admin();
		// Db.query on one column gives that column's values, so each row is the URL string itself;
		// each URL must answer 200 with an HTML page.
		for (Object url : Db.query("select menuurl from t_menu where menuurl<>''")) {
			HttpResponse<String> screen = admin.get((String) url);
			assertEquals((String) url, 200, screen.statusCode());
			assertTrue((String) url, screen.body().contains("<html") || screen.body().contains("<!DOCTYPE"));
		}
	}

	@Test
	public void captchaIsCheckedWhenSwitchedOn() throws Exception {
		Browser browser = WebApp.browser();
		WebApp.setting("loginCptcha", "true");
		try {
			assertTrue(browser.get("/myconsole/login").body().contains("getCaptcha"));
			HttpResponse<String> image = browser.get("/myconsole/getCaptcha");
			assertEquals("image/jpeg", image.headers().firstValue("Content-Type").get());
			assertEquals("验证码错误！", browser.post("/myconsole/loginAction", "userid", "admin", "password", "A123456@", "captcha", "0000").body());

			// Fetches a fresh captcha and reads it from the browser's own session through
			// SessionContext; the check must accept this code lowercased.
			browser.get("/myconsole/getCaptcha");
			String code = (String) SessionContext.getInstance().getSession(browser.sessionId()).getAttribute("_captcha_");
			assertEquals("ok", browser.post("/myconsole/loginAction", "userid", "admin", "password", "A123456@", "captcha", code.toLowerCase()).body());
		} finally {
			WebApp.setting("loginCptcha", "false");
		}
	}

	@Test
	public void failedLoginsAreCountedUntilTheAccountLocks() throws Exception {
		WebApp.admin().post("/myconsole/user/saveOrUpdate", "oper", "add", "user.userid", "lock1", "user.username", "锁定", "user.orgid", "001");
		// With errorlocknum 2 the answers count down: 2 tries left, then 1, then locked, and after
		// that even the right password is refused for the day. The rule is reset in finally.
		Db.update("update dic_pwdrule set errorpwdflag='true', errorlocknum=2 where keyid='1'");
		try {
			Browser browser = WebApp.browser();
			assertEquals("账号或密码错误,连续错误2次后当天将不能登录", login(browser, "wrong"));
			assertEquals("账号或密码错误,连续错误1次后当天将不能登录", login(browser, "wrong"));
			assertEquals("账号或密码错误,账号已锁定,当天将不能登录", login(browser, "wrong"));
			assertEquals("账号被锁定，当日不能登录", login(browser, "A123456@"));
		} finally {
			Db.update("update dic_pwdrule set errorpwdflag='false', errorlocknum=5 where keyid='1'");
		}
		// An unknown userid gets the bare error, with no count.
		assertEquals("账号或密码错误", WebApp.browser().post("/myconsole/loginAction", "userid", "nobody", "password", "x").body());
	}

	private static String login(Browser browser, String password) throws Exception {
		return browser.post("/myconsole/loginAction", "userid", "lock1", "password", password).body();
	}
}
