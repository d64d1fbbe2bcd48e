/*
 * Lets a controller action run only when the session holds a User, and redirects to the login page
 * otherwise. It first logs the request and puts the action and controller keys into the view
 * attributes. It may then take over another session named by a jsessionid parameter, or log in a
 * container-authenticated remote user. The local session variable is replaced when a session is
 * taken over, so the final User check reads that session.
 */
package com.soltevan.interceptor;

import com.soltevan.platform.model.User;
import com.soltevan.platform.service.LoginService;
import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 权限校验
 *
 */
public class AuthInterceptor implements Interceptor {
	private static Logger logger = Logger.getLogger(AuthInterceptor.class);

	public void intercept(Invocation inv) {
		Controller controller = inv.getController();
		HttpServletRequest req = controller.getRequest();
		HttpSession session = controller.getSession();
		req.getServerName();
		// String.valueOf turns a missing query string into "null", and any jsessionid value is
		// blanked so session IDs stay out of the log.
		String targetURL = req.getRequestURL() + "?" + String.valueOf(req.getQueryString()).replaceAll("jsessionid=[^&]*", "jsessionid=");
		// 打印log信息
		String controllerKey = inv.getControllerKey();
		logger.info("--操作controllerKey:" + controllerKey + "--操作action:"
				+ inv.getActionKey() + "--操作方法:" + inv.getMethodName()
				+ "--操作地址:" + targetURL);

		// 页面菜单显示
		controller.setAttr("actionKey", inv.getActionKey());
		controller.setAttr("controllerKey", inv.getControllerKey());

		// 请求参数中带有jsessionid
		if (StrKit.notBlank(controller.getPara("jsessionid"))) {

			String strSessionID = controller.getPara("jsessionid");
			// 参数传过来的SessionID
			HttpSession sidSession = SessionContext.getInstance().getSession(strSessionID);
			// The other session is used only when it holds a User whose stored Ip equals this
			// client's address.
			User sidUser = sidSession == null ? null : (User) sidSession.getAttribute("User");
			// 只接管从本终端(同一IP)登录的session
			if (sidUser != null && new LoginService().getIpAddr(req).equals(sidUser.get("Ip"))) {
				session = sidSession;
				session.getAttributeNames();
				// sidSession 属性名称
				String[] names = session.getValueNames();
				// Each attribute is copied into the request's own session, so the User is still
				// there on later requests that carry no jsessionid.
				for (int i = 0; i < names.length; i++) {
					// 放入当前session中
					controller.getSession().setAttribute(names[i],
							session.getAttribute(names[i]));
				}
			}
		}
		// 存在远程用户时登录
		if (req.getRemoteUser() != null) {
			// Login runs only for a remote user with no User in the session yet.
			if (session.getAttribute("User") == null) {// session不存在
				// 登陆
				LoginService loginService = new LoginService();
				loginService.init(req, req.getRemoteUser());
			}
		}
		// session存在，setAttr，调用下个拦截器
		if (session.getAttribute("User") != null) {
			controller.setAttr("User", session.getAttribute("User"));
			inv.invoke();
		} else {
			controller.redirect("/myconsole/login");
		}
	}
}
