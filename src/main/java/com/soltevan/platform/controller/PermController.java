/*
 * Returns one role's permission trees as JSON (menus, organisations, sites and columns) through
 * PermService. Each call passes the roleid parameter and the session, and AuthInterceptor runs
 * before every action.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.interceptor.AuthInterceptor;
import com.soltevan.platform.service.PermService;
import com.jfinal.aop.Before;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;

/**
 * 角色的权限树：菜单、机构、站点、栏目
 */
@Before(AuthInterceptor.class)
@ControllerBind(controllerKey = "/myconsole/perm")
public class PermController extends Controller {

	PermService permService = new PermService();

	public void getMenu() {
		renderJson(permService.getMenu(getPara("roleid"), getSession()));
	}

	public void getOrg() {
		renderJson(permService.getOrg(getPara("roleid"), getSession()));
	}

	public void getSite() {
		renderJson(permService.getSite(getPara("roleid"), getSession()));
	}

	public void getColumn() {
		String siteID = getPara("siteid");
		// A null, empty or whitespace siteid uses the overload without a site; any other value
		// uses the site-specific overload.
		renderJson(StrKit.isBlank(siteID) ? permService.getColumn(getPara("roleid"), getSession())
				: permService.getColumn(getPara("roleid"), siteID, getSession()));
	}
}
