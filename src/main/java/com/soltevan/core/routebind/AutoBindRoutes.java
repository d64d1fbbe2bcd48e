/*
 * Registers a route for every concrete Controller subclass that Reflections finds under
 * com.soltevan. @ControllerBind supplies the key and an optional view path; without the
 * annotation, the class name gives the key when autoScan is on.
 */
package com.soltevan.core.routebind;

import com.jfinal.config.Routes;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;

import org.reflections.Reflections;

/**
 * 扫描com.soltevan下带@ControllerBind的Controller并绑定路由；
 * autoScan为true时，未注解的Controller也按类名(去掉Controller后缀、首字母小写)绑定
 */
public class AutoBindRoutes extends Routes {

	/**
	 * Read only inside config(), so it must be set before the routes are configured.
	 */
	private boolean autoScan = true;

	public AutoBindRoutes autoScan(boolean autoScan) {
		this.autoScan = autoScan;
		return this;
	}

	@Override
	public void config() {
		Reflections reflections = new Reflections("com.soltevan");
		for (Class<? extends Controller> clazz : reflections.getSubTypesOf(Controller.class)) {
			// Abstract controllers cannot be instantiated, so they are never routed.
			if (java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			ControllerBind bind = clazz.getAnnotation(ControllerBind.class);
			if (bind == null) {
				if (autoScan) {
					// Only a trailing "Controller" is removed: UserController gives "/user", while
					// MyControllerBase stays "/myControllerBase".
					String name = clazz.getSimpleName().replaceAll("Controller$", "");
					add("/" + StrKit.firstCharToLowerCase(name), clazz);
				}
			} else if (StrKit.isBlank(bind.viewPath())) {
				add(bind.controllerKey(), clazz);
			} else {
				add(bind.controllerKey(), clazz, bind.viewPath());
			}
		}
	}
}
