package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;

import java.net.http.HttpResponse;

import org.junit.Test;

public class ConsoleTest {

	@Test
	public void loginOpensConsoleAtPasswordPageAndLogoutEndsSession() throws Exception {
		Browser browser = WebApp.admin();
		HttpResponse<String> console = browser.get("/myconsole");
		assertEquals(200, console.statusCode());
		assertTrue(console.body().contains("changePwd"));

		assertEquals(302, browser.get("/myconsole/logout").statusCode());
		HttpResponse<String> afterLogout = browser.get("/myconsole/log");
		assertEquals(302, afterLogout.statusCode());
		assertTrue(afterLogout.headers().firstValue("Location").get().endsWith("/myconsole/login"));
	}

	@Test
	public void wrongPasswordIsRefusedAndLogged() throws Exception {
		String answer = WebApp.browser().post("/myconsole/loginAction", "userid", "admin", "password", "wrong").body();
		assertEquals("账号或密码错误", answer);
		assertTrue(Db.queryLong("select count(*) from t_loginlog where optuserid='admin' and doflag='失败'") > 0);
	}
}
