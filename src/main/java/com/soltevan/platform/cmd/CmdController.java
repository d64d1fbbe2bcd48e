/*
 * Serves the command console page and runs a named no-argument method by reflection on a new
 * instance of a class whose name starts with com.soltevan., replying with empty text whether or
 * not the call works.
 */
package com.soltevan.platform.cmd;

import com.soltevan.core.routebind.ControllerBind;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;

import java.lang.reflect.Method;

@ControllerBind(controllerKey = "/myconsole/cmd", viewPath = "/WEB-INF/view/platform")
public class CmdController extends Controller {
	
	public void index() {

		render("cmd.html");
	}
	
	/**
	 * 反射调用指定类的无参方法（在新建实例上执行），只允许本平台(com.soltevan)的类
	 */
	public void run() {
		String className = getPara("className");
		String methodName = getPara("methodName");
		if ( StrKit.notBlank(className) && StrKit.notBlank(methodName) && className.startsWith("com.soltevan.") ) {
			Class cls = null;
			try {
				cls = Class.forName(className);
				// getDeclaredMethod finds only methods declared on the class itself, not inherited
				// ones, and newInstance needs a no-argument constructor; any failure is only
				// printed.
				Method method = cls.getDeclaredMethod(methodName, null);
				method.invoke(cls.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		renderText("");
	}
	
}
