/*
 * Runs the action and then, in a finally block, saves a Log row with a new UUID, the client IP,
 * the time, the controller class, the session user's ID, and the method name with its query
 * string.
 */
package com.soltevan.interceptor;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.ServletKit;
import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.jfinal.core.Controller;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 日志记录
 *
 */
public class LogIntoInterceptor implements Interceptor{

	@Override
	public void intercept(Invocation invocation) {
		Logger logger = Logger.getLogger(LogIntoInterceptor.class);
		try {
			invocation.invoke();
		} catch (Exception e) {
			// The action's exception is rethrown unchanged after the log row is attempted.
			throw e;
		} finally{
			try {
				Controller cont = invocation.getController();
				HttpServletRequest request = cont.getRequest();
				User u = (User) request.getSession().getAttribute("User");
				Log lc = new Log();
				lc.set("KeyID", MyUtil.getUUID());
				lc.set("optip", ServletKit.getIp(request));
				lc.set("opttime", MyUtil.getDateTime());
				lc.set("optobj", invocation.getController().getClass().getName());
				// If the session has no User, this line throws and the catch below drops it, so no
				// row is written.
				lc.set("optuserid", u.getStr("userid"));
				lc.set("opttype", invocation.getMethodName()+"?"+request.getQueryString());
				lc.save();
			} catch (Exception e2) {
			}
		}
	}
}
