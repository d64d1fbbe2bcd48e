/*
 * Organisation admin under /myconsole/org, with every action delegated to OrgService. It serves
 * tree nodes as JSON and option lists as text for grids and forms. saveOrUpdate passes the grid
 * operation, the session user, the bound Org, the request and the orgid parameter.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.service.OrgService;

/**
 * 机构管理
 */
@ControllerBind(controllerKey = "/myconsole/org", viewPath = "/WEB-INF/view/platform")
public class OrgController extends BaseController<Org> {

	OrgService orgService = new OrgService();

	@Override
	public void index() {
		// The option list goes into the page, so org.html can show it without another request.
		setAttr("orgOptions", orgService.getOrgHtmlOption());
		render("org.html");
	}

	/** 下级机构：nodeid为上级机构编号，默认根0 */
	public void getJsonTree() {
		renderJson(orgService.getJsonTree(getPara("nodeid", "0")));
	}

	@Override
	public String saveOrUpdate() {
		renderText(orgService.saveOrUpdate(getPara("oper", ""), getSessionAttr("User"), getModel(Org.class, true), getRequest(), getPara("orgid")));
		return "";
	}

	public void getOrgOption() {
		renderText(orgService.getOrgOption());
	}

	public void getOrgHtmlOption() {
		renderText(orgService.getOrgHtmlOption());
	}

	/** 可选的上级机构，排除orgid自身及其下级 */
	public void getParentOrgOption() {
		// A missing orgid becomes "" rather than null.
		renderText(orgService.getParentOrgOption("", "0", getPara("orgid", "")));
	}
}
