package com.soltevan.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.platform.IntegrationTest;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RequestHandlingTest {

	/**
	 * Already form-encoded, with @ as %40, and all ASCII, so its 32 characters are also the 32
	 * bytes that Content-Length must state.
	 */
	private static final String LOGIN = "userid=admin&password=A123456%40";

	/** Logs the administrator in from a loopback source address; returns the whole HTTP answer. */
	private static String login(String from) throws Exception {
		return IntegrationTest.request(from, "POST /myconsole/loginAction HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + LOGIN.length() + "\r\n\r\n" + LOGIN);
	}

	/** The session id (as HttpSession.getId gives it) of an answer's session cookie. */
	private static String sessionID(String answer) {
		// The value stops at ';', whitespace or '.', so "JSESSIONID=abc.node0; Path=/" yields
		// "abc", dropping the node suffix as WebApp.Browser.sessionId also does.
		Matcher matcher = Pattern.compile("JSESSIONID=([^;.\\s]+)").matcher(answer);
		assertTrue(answer, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void oneUserRuleRefusesSecondAddressUntilFirstSessionEnds() throws Exception {
		Browser first = WebApp.admin();
		// The rule is switched back off in finally; if it stayed on, later tests that log the
		// administrator in again would be refused.
		Db.update("update dic_loginrule set oneuser='true' where keyid='1'");
		try {
			String refused = "同一个用户不支持在多个终端同时登录，请先正常退出其它终端登录！";
			assertTrue(login("127.0.0.2").endsWith(refused));
			first.get("/myconsole/logout");
			String other = login("127.0.0.2");
			assertTrue(other, other.endsWith("\r\n\r\nok"));

			Browser again = WebApp.browser();
			assertEquals(refused, again.post("/myconsole/loginAction", "userid", "admin", "password", "A123456@").body());
			SessionContext.getInstance().getSession(sessionID(other)).invalidate();
			assertEquals("ok", again.post("/myconsole/loginAction", "userid", "admin", "password", "A123456@").body());
		} finally {
			Db.update("update dic_loginrule set oneuser='false' where keyid='1'");
		}
	}

	@Test
	public void jsessionidBorrowsLiveSessionUser() throws Exception {
		String sessionID = sessionID(login("127.0.0.1"));
		// A browser without cookies is served the console of the session named in the query.
		HttpResponse<String> borrowed = WebApp.browser().get("/myconsole?jsessionid=" + sessionID);
		assertEquals(200, borrowed.statusCode());
		assertTrue(borrowed.body().contains("changePwd"));

		// a session logged in from another address, or none at all, is not borrowed
		for (String other : new String[] { sessionID(login("127.0.0.2")), "nosuchsession" }) {
			// Each browser is new, so nothing but the parameter could give it a user.
			HttpResponse<String> refused = WebApp.browser().get("/myconsole?jsessionid=" + other);
			assertEquals(302, refused.statusCode());
			assertTrue(refused.headers().firstValue("Location").get().endsWith("/myconsole/login"));
		}
	}

	@Test
	public void parametersAreEscapedOutsideXssExcept() throws Exception {
		WebApp.browser().post("/myconsole/loginAction", "userid", "<i>xss", "password", "wrong");
		// The failed login is logged under the HTML-escaped userid, so "<i>xss" is stored as
		// "&lt;i&gt;xss".
		assertEquals(1, Db.queryLong("select count(*) from t_loginlog where optuserid=?", "&lt;i&gt;xss").intValue());

		// executeSql/run gets its sqls unescaped, so the query's value comes back as a raw "<i>".
		String result = WebApp.admin().post("/myconsole/executeSql/run", "sqls", "select '<i>' as v").body();
		assertTrue(result, result.contains("<i>"));
	}

	@Test
	public void shiroAnnotationsFollowUserRealmRolesAndPermissions() throws Exception {
		// Without a login, the class-level role check redirects to the login page.
		HttpResponse<String> anonymous = WebApp.browser().get("/test/guarded");
		assertEquals(302, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("Location").get().endsWith("/myconsole/login"));

		Browser admin = WebApp.admin();
		assertEquals("ok", admin.get("/test/guarded").body());
		// The administrator lacks the "nosuchmenu" permission, so this action answers with a
		// redirect and not with its text.
		assertEquals(302, admin.get("/test/guarded/denied").statusCode());
	}
}
