/*
 * Checks each request against the Shiro annotations that ShiroPlugin stored for its action key,
 * then either lets the action run or redirects. The lookup map and both target URLs are static
 * fields filled by ShiroPlugin, so the plugin must start before requests arrive. An action with no
 * entry in the map passes straight through.
 */
package com.jfinal.ext.plugin.shiro;

import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;

import java.lang.annotation.Annotation;
import java.util.List;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.aop.AuthenticatedAnnotationHandler;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;
import org.apache.shiro.authz.aop.GuestAnnotationHandler;
import org.apache.shiro.authz.aop.PermissionAnnotationHandler;
import org.apache.shiro.authz.aop.RoleAnnotationHandler;
import org.apache.shiro.authz.aop.UserAnnotationHandler;

/**
 * 按ShiroPlugin收集的注解校验当前Subject：未登录转向loginUrl，无权限转向unauthorizedUrl
 */
public class ShiroInterceptor implements Interceptor {

	/**
	 * One handler per supported annotation type; each checks the current Subject and throws when
	 * the check fails.
	 */
	private static final AuthorizingAnnotationHandler[] HANDLERS = { new PermissionAnnotationHandler(),
			new RoleAnnotationHandler(), new UserAnnotationHandler(), new GuestAnnotationHandler(),
			new AuthenticatedAnnotationHandler() };

	@Override
	public void intercept(Invocation inv) {
		List<Annotation> annotations = ShiroPlugin.actionAnnotations.get(inv.getActionKey());
		if (annotations != null) {
			try {
				for (Annotation annotation : annotations) {
					// Every stored annotation is tested against every handler, and the first
					// failing assertion leaves both loops through its exception.
					for (AuthorizingAnnotationHandler handler : HANDLERS) {
						if (handler.getAnnotationClass().isInstance(annotation)) {
							handler.assertAuthorized(annotation);
						}
					}
				}
			} catch (UnauthenticatedException e) {
				// UnauthenticatedException is a subclass of AuthorizationException, so it has to
				// be caught first: a user who is not logged in goes to loginUrl, and a logged-in
				// user who lacks the right goes to unauthorizedUrl.
				inv.getController().redirect(ShiroPlugin.loginUrl);
				// Returning here skips inv.invoke(), so the action never runs after a redirect.
				return;
			} catch (AuthorizationException e) {
				inv.getController().redirect(ShiroPlugin.unauthorizedUrl);
				return;
			}
		}
		inv.invoke();
	}
}
