package com.soltevan.interceptor;

import com.jfinal.core.Controller;
import com.soltevan.core.routebind.ControllerBind;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;

/** Test-only actions guarded by Shiro annotations (the administrator's role keyid and its menu permission "user"). */
@ControllerBind(controllerKey = "/test/guarded")
@RequiresRoles("a6e15a92b31848a185ffd3ccbcc0e53e")
public class GuardedController extends Controller {

	@RequiresPermissions("user")
	public void index() {
		renderText("ok");
	}

	@RequiresPermissions("nosuchmenu")
	public void denied() {
		renderText("ok");
	}
}
