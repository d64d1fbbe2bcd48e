/*
 * Serves the console entry pages and the login and logout flow. index runs behind AuthInterceptor
 * and reloads the session user from the database. It then shows the password-change page when the
 * stored password equals the encrypted default password; otherwise it renders the console with
 * title, IP and job data. loginAction checks an optional captcha, matches the encrypted password
 * against t_user rows with Isornot='0', applies login rules, counts failed tries toward a lock and
 * logs the attempt. logout either goes through a CAS logout address from JNDI or clears
 * LoginService's static user and IP records.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.CaptchaRender;
import com.soltevan.core.MyUtil;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.interceptor.AuthInterceptor;
import com.soltevan.interceptor.SessionContext;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.User;
import com.soltevan.platform.safe.DIC_pwdruleService;
import com.soltevan.platform.service.LoginRuleService;
import com.soltevan.platform.service.LoginService;
import com.jfinal.aop.Before;
import com.jfinal.core.Controller;
import com.jfinal.kit.PropKit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * consoleController
 * 
 */
@ControllerBind(controllerKey = "/myconsole", viewPath = "/WEB-INF/view")
public class ConsoleController extends Controller {

	@Before(AuthInterceptor.class)
	public void index() {

		// Copies the permission menu from the session into the request so the console view can
		// draw it.
		setAttr("perm_menu", getSessionAttr("perm_menu"));

		LoginService loginService = new LoginService();
		loginService.initApp(getRequest());

		// Registers the current session with the SessionContext singleton.
		SessionContext.getInstance().AddSession(getSession());
	
		// Reads the user again by the keyid of the session copy, so the password check below sees
		// the row as stored.
		User user = User.dao.findById(((User) this
				.getSessionAttr("User")).getStr("keyid"));
		// 仍在使用默认密码时强制修改密码
		if (user.getStr("userpwd").compareTo(LoginService.encryptPassword(PropKit.use("myconfig.properties").get("defaultPassword"))) == 0) {
			// Calls modifypwd directly, so the password-change page is rendered in this same
			// request instead of the console.
			modifypwd();
		} else {
			
			String strUserIP = loginService.getIpAddr(this.getRequest());
			user.put("Ip", strUserIP);
			setAttr("User", user);

			getResponse().addHeader("Cache-Control", "no-cache");
			// Together with no-cache, an expiry date in the past keeps browsers from reusing a
			// cached console page.
			getResponse().addHeader("Expires", "Thu, 01 Jan 1970 00:00:01 GMT");
	
			String SystemTitle=loginService.getSystemTitle();
			String strSystemType=loginService.getSystemType();
			
			// The view gets "hidden" unless the system type equals the website label, in which
			// case it gets an empty string.
			String SystemTypeInit="hidden";
			if (strSystemType.compareTo("网站")==0)
			{
				SystemTypeInit="";
			}
			
			setAttr("SystemTitle", SystemTitle);
			setAttr("SystemTypeInit", SystemTypeInit);		
			String strJobID=loginService.getJobID(user.getStr("keyid")); 
			// Keeps the user's job ID in the session for later requests.
			setSessionAttr("UserJobID",strJobID);
			
			render("console.html");
		}
		
	}

	
	public void login() {
		
	  		// Passes the same config flag that loginAction checks to the login view.
	  		Boolean  loginCptcha = PropKit.use("myconfig.properties").getBoolean("loginCptcha");

		LoginService loginService = new LoginService();
		setAttr("loginCptcha", loginCptcha);
		
		String SystemTitle=loginService.getSystemTitle();
		
		setAttr("SystemTitle", SystemTitle);
		render("login.html");
	}

	public void register() {

		render("register.html");
	}

	public void unauthorized() {
		renderText("无权限访问");
	}

	public void modifypwd() {

		render("modifypwd.html");
	}

	public void loginAction() throws Exception {

		String strLoginID = this.getPara("userid");
		String strLoginPWD = this.getPara("password", "");
		String captcha = this.getPara("captcha", "");
		
		String strMsg = "ok";
		
		// 记录系统操作日志
		String strTID = strLoginID;
		String strOPTMode = "系统登录";

		String strOPTType = "登录";
		String strOPTInfo = "";
		String strDoFlag = "";
		boolean cptchaOK = true;

		// Captcha checking is on only when loginCptcha is true in myconfig.properties.
		Boolean loginCptcha = PropKit.use("myconfig.properties").getBoolean("loginCptcha");

		// 判断是否验证码登陆
		if (loginCptcha && !CaptchaRender.validate(this, captcha)) {
			strMsg = "验证码错误";
			cptchaOK = false;
		}
		// The password check runs only when the captcha passed or is turned off.
		if (cptchaOK) {

			// 加密密码
			strLoginPWD = LoginService.encryptPassword(strLoginPWD);

			// The query compares encrypted forms. A wrong password and an Isornot value other than
			// '0' both give null and fall to the failure branch.
			User user = User	.dao
					.findFirst(
							"select * from t_user where UserID=? and UserPWD=? and Isornot='0' ",
							 strLoginID, strLoginPWD);

			
			if (user != null) {
				try {
					LoginService loginService = new LoginService();
					
					String strLoginIP=loginService.getIpAddr(this.getRequest());
					String   strBindingIP=user.getStr("LoginIP");
					LoginRuleService loginRuleService=new LoginRuleService();
					// The rule check gets the request IP and the user's bound IP. Any result other
					// than "ok" becomes the reply, and the attempt is logged as failed.
					String strLoginRule=loginRuleService.doLogin(user, strLoginIP, strBindingIP);
					if (strLoginRule.compareTo("ok")!=0)
					{
						
						strMsg = strLoginRule;
						strOPTInfo = strTID + "：登录失败，不符合安全登录规则。";
						strDoFlag = "失败";
						
				
					}else
					{
					// The session is initialised for the login ID only after the rules pass.
					loginService.init(this.getRequest(),strLoginID);
					
					strOPTInfo = strTID + "：登录成功";
					strDoFlag = "成功";
					}
				} catch (Exception e) {
					// Any exception during the rule check or init is logged as a failure and
					// answered with the no-authorization message.
					e.printStackTrace();
					strOPTInfo = strTID + "：登录失败";
					strDoFlag = "失败";
					strMsg="该用户没有有效授权，请联系管理员！";
				}
			
			} else {

				DIC_pwdruleService pwdruleService = new DIC_pwdruleService();
				// A result of -1 gives a plain wrong-credentials message. A result of 0 sets
				// errorlock to "true" on the user. Any other value goes into the message as the
				// count of errors that lock the account for the day; for example, 3 gives a
				// message about 3 consecutive errors.
				int errorLockNum = pwdruleService.getErrorLockNum(strLoginID);

				if (errorLockNum == -1) {
					strMsg = "账号或密码错误";
				} else if (errorLockNum == 0) {
					user = User.dao.findByUserID(strLoginID);
					if (user != null) {
						user.set("errorlock", "true").update();

					}
					strMsg = "账号或密码错误,账号已锁定,当天将不能登录";
				} else {
					strMsg = "账号或密码错误,连续错误" + errorLockNum + "次后当天将不能登录";
				}
				strOPTInfo = strTID + "：登录失败，账号或密码错误。";
				strDoFlag = "失败";

				// A placeholder User holding only the typed ID gives loginLog a user object for
				// the failed attempt.
				user = new User();
				user.put("Ip", "");
				user.put("UserID", strLoginID);
				user.put("UserName", "");

			}


			// Runs only after the captcha passed, so captcha failures are not written to the log.
			Log.dao.loginLog(strDoFlag, strOPTMode, strOPTType, strOPTInfo,
					user);
		} else {
			// Replaces the earlier captcha message with a variant ending in "！".
			strMsg = "验证码错误！";
				cptchaOK = false;
			}

		// The reply is "ok" only on a successful login; any other text is an error message.
		this.renderText(strMsg); 
		}
		
	public void getCaptcha() {
		this.render(new CaptchaRender());
	}

	public void logout() {
		if (this.getSessionAttr("_const_cas_assertion_") != null) {
			String serverUrl=MyUtil.getServerURL(this.getRequest())+"/myconsole/";
			try {
				// The return address is URL-encoded so it can sit in the service query parameter
				// of the CAS logout URL.
				serverUrl = URLEncoder.encode(serverUrl, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String casLogout="";
			try {
				// casLogout comes from the JNDI environment entry. If the lookup fails, it stays
				// empty and the redirect targets the encoded address alone.
				Context env = (Context)(new InitialContext().lookup("java:comp/env"));
				casLogout = (String)env.lookup("casLogout");
				casLogout+="?service=";
			} catch (NamingException e) {
				e.printStackTrace();
			}
			this.getSession().invalidate();
			
			this.redirect(casLogout
					+ serverUrl);
		} else {
			User currentUser = this.getSessionAttr("User");
			//移除登录用户和登录IP记录
			if(currentUser !=null){
				// Only the non-CAS path clears these static records, keyed by the user's ID and
				// IP.
				LoginService.loginUserID.remove(currentUser.get("UserID"));
				LoginService.loginUserIP.remove(currentUser.get("Ip"));
			}
			
			this.getSession().invalidate();
            this.redirect("/myconsole/");
		}
	}

}
