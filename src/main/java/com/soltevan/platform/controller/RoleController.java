/*
 * Role admin under /myconsole/role. Paging, saving and the organisation-and-person tree come from
 * RoleService, and saveUserRole passes the role, the user key, the acting user's userid and the
 * checked flag to RoleService.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Role;
import com.soltevan.platform.model.User;
import com.soltevan.platform.service.RoleService;

/**
 * 角色管理与角色用户分配
 */
@ControllerBind(controllerKey = "/myconsole/role", viewPath = "/WEB-INF/view/platform")
public class RoleController extends BaseController<Role> {

	RoleService roleService = new RoleService();

	@Override
	public void index() {
		render("role.html");
	}

	@Override
	public void getByPage() {
		try {
			// Any exception from paging is shown as the text "操作失败:" plus its message, instead of
			// JSON.
			renderJson(roleService.getByPage(getRequest(), getSession()));
		} catch (Exception e) {
			renderText("操作失败:" + e.getMessage());
		}
	}

	@Override
	public String saveOrUpdate() {
		renderText(roleService.saveOrUpdate(getPara("oper", ""), getSessionAttr("User"), getModel(Role.class, true), getRequest()));
		return "";
	}

	/** 角色的机构与人员树：id为上级机构编号，空为根 */
	public void getOrgAndPerson() {
		renderJson(roleService.getOrgAndPerson(getPara("roleid"), getPara("id", ""), getSession()));
	}

	public void saveUserRole() {
		User user = getSessionAttr("User");
		// checked defaults to false when absent, and + "" turns the service result into text; the
		// acting userid comes from the session "User" object.
		renderText(roleService.saveUserRole(getPara("roleid"), getPara("userkeyid"), user.getStr("userid"), getParaToBoolean("checked", false)) + "");
	}
}
