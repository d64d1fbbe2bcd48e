/*
 * Listens to servlet container events. Each new session is registered in the shared
 * SessionContext, and each ended session is removed from it.
 */
package com.soltevan.interceptor;

import com.soltevan.platform.model.User;
import com.soltevan.platform.service.LoginService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 用于Session管理登录用户
 *
 */
public class SessionCounter implements HttpSessionListener, ServletRequestListener, ServletContextListener {
    private SessionContext sc = SessionContext.getInstance();
    private ScheduledTask scheduledTask;

    public void sessionCreated(HttpSessionEvent se) {
        sc.AddSession(se.getSession());
    }

    /**
     * Before the session is unregistered, the logged-in user's ID and IP are removed from
     * LoginService's static collections. Any exception is swallowed, which also skips the
     * DelSession call.
     */
    public void sessionDestroyed(HttpSessionEvent se) {
    	HttpSession session = se.getSession();
    	try {
            User currentUser = (User) session.getAttribute("User");
            if(currentUser!=null){
    			String currentUserID = currentUser.get("UserID");
    			String currentIp = currentUser.get("Ip");
    			LoginService.loginUserID.remove(currentUserID);
    			LoginService.loginUserIP.remove(currentIp);
            }
            sc.DelSession(session);
		} catch (Exception e) {
		}
    }

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
    }

    @Override
    public void requestInitialized(ServletRequestEvent event) {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    	// Only creates the task holder, so contextDestroyed can shut down its thread pool.
    	scheduledTask = new ScheduledTask();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        scheduledTask.stop();
    }
}
