/*
 * Menu admin actions under /myconsole/menu: index renders menu.html, getMenuJson returns
 * MenuService's menu data, and saveOrUpdate hands the grid operation, the session user and the
 * bound Menu to MenuService and renders its text.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Menu;
import com.soltevan.platform.service.MenuService;

/**
 * 资源(菜单)管理
 */
@ControllerBind(controllerKey = "/myconsole/menu", viewPath = "/WEB-INF/view/platform")
public class MenuController extends BaseController<Menu> {

	MenuService menuService = new MenuService();

	@Override
	public void index() {
		render("menu.html");
	}

	public void getMenuJson() {
		renderJson(menuService.getMenuJson());
	}

	@Override
	public String saveOrUpdate() {
		// oper defaults to "" when absent; the session's "User" object is passed as the acting
		// user.
		renderText(menuService.saveOrUpdate(getPara("oper", ""), getSessionAttr("User"), getModel(Menu.class, true), getPara("keyid")));
		return "";
	}
}
