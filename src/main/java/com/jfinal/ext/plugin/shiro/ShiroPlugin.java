/*
 * At start it walks the controller of every route and records, for each action key, the Shiro
 * annotations on the controller class followed by those on the action method. ShiroInterceptor
 * reads this map and the redirect URLs through package-level static fields. The URL setters write
 * statics, so every instance shares the last values set. stop empties the map.
 */
package com.jfinal.ext.plugin.shiro;

import com.jfinal.config.Routes;
import com.jfinal.core.Controller;
import com.jfinal.plugin.IPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresGuest;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.apache.shiro.authz.annotation.RequiresUser;

/**
 * 启动时收集各action(及其Controller)上的Shiro注解，供ShiroInterceptor按actionKey校验
 */
public class ShiroPlugin implements IPlugin {

	/**
	 * Only these annotation types are kept by collect; they match the handler set in
	 * ShiroInterceptor.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Annotation>[] ANNOTATIONS = new Class[] { RequiresPermissions.class,
			RequiresRoles.class, RequiresUser.class, RequiresGuest.class, RequiresAuthentication.class };

	/**
	 * The key is the action key and the value holds class-level annotations first, then
	 * method-level ones; ConcurrentHashMap because request threads read it.
	 */
	static final Map<String, List<Annotation>> actionAnnotations = new ConcurrentHashMap<String, List<Annotation>>();
	static String loginUrl;
	static String successUrl;
	static String unauthorizedUrl;

	private final Routes routes;

	public ShiroPlugin(Routes routes) {
		this.routes = routes;
	}

	public void setLoginUrl(String loginUrl) {
		ShiroPlugin.loginUrl = loginUrl;
	}

	public void setSuccessUrl(String successUrl) {
		ShiroPlugin.successUrl = successUrl;
	}

	public void setUnauthorizedUrl(String unauthorizedUrl) {
		ShiroPlugin.unauthorizedUrl = unauthorizedUrl;
	}

	@Override
	public boolean start() {
		// Clearing first means a restart drops the keys of removed actions instead of keeping
		// stale entries.
		actionAnnotations.clear();
		for (Map.Entry<String, Class<? extends Controller>> entry : routes.getEntrySet()) {
			Class<? extends Controller> controllerClass = entry.getValue();
			List<Annotation> classAnnotations = collect(controllerClass.getAnnotations());
			// getMethods returns public methods, inherited ones included; methods declared by
			// Controller itself, methods that take parameters and static methods are not actions,
			// so they are skipped.
			for (Method method : controllerClass.getMethods()) {
				if (method.getDeclaringClass() == Controller.class || method.getParameterTypes().length != 0
						|| Modifier.isStatic(method.getModifiers())) {
					continue;
				}
				// A fresh copy for each method, so adding this method's annotations leaves the
				// class list shared by the other methods untouched.
				List<Annotation> annotations = new ArrayList<Annotation>(classAnnotations);
				annotations.addAll(collect(method.getAnnotations()));
				// An action with no Shiro annotation gets no entry, which ShiroInterceptor treats
				// as unrestricted.
				if (!annotations.isEmpty()) {
					String controllerKey = entry.getKey();
					// Example: key "/myconsole/menu" with getMenuJson gives
					// "/myconsole/menu/getMenuJson", and index gives "/myconsole/menu"; key "/"
					// with login gives "/login" without a double slash.
					String actionKey = method.getName().equals("index") ? controllerKey
							: (controllerKey.equals("/") ? "/" : controllerKey + "/") + method.getName();
					actionAnnotations.put(actionKey, annotations);
				}
			}
		}
		return true;
	}

	private static List<Annotation> collect(Annotation[] annotations) {
		List<Annotation> list = new ArrayList<Annotation>();
		for (Annotation annotation : annotations) {
			for (Class<? extends Annotation> type : ANNOTATIONS) {
				if (type.isInstance(annotation)) {
					list.add(annotation);
				}
			}
		}
		return list;
	}

	@Override
	public boolean stop() {
		actionAnnotations.clear();
		return true;
	}
}
