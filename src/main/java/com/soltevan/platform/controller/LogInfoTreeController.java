/*
 * Renders loginfotree.html; other actions come from BaseController bound to the Log model.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Log;

//对象树界面
@ControllerBind(controllerKey = "/myconsole/loginfotree", viewPath = "/WEB-INF/view")
public class LogInfoTreeController extends BaseController<Log> {

	@Override
	public void index() {

		this.render("loginfotree.html");
	}

}
