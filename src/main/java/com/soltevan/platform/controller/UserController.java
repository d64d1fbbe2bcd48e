/*
 * User admin under /myconsole/user, plus a password change for the logged-in user. Grid actions
 * delegate to UserService, and passwords are compared in the form that
 * LoginService.encryptPassword produces.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.User;
import com.soltevan.platform.service.LoginService;
import com.soltevan.platform.service.OrgService;
import com.soltevan.platform.service.UserService;

/**
 * 用户管理，以及当前用户修改密码
 */
@ControllerBind(controllerKey = "/myconsole/user", viewPath = "/WEB-INF/view/platform")
public class UserController extends BaseController<User> {

	UserService userService = new UserService();

	@Override
	public void index() {
		// Organisation options in the page let user.html offer organisation choices.
		setAttr("orgOptions", new OrgService().getOrgHtmlOption());
		render("user.html");
	}

	@Override
	public void getByPage() {
		try {
			renderJson(userService.getByPage(getRequest()));
		} catch (Exception e) {
			renderText("操作失败:" + e.getMessage());
		}
	}

	@Override
	public String saveOrUpdate() {
		renderText(userService.saveOrUpdate(getPara("oper", ""), getSessionAttr("User"), getModel(User.class, true), getRequest()));
		return "";
	}

	public void initPass() {
		renderText(userService.initPass(getPara("keyid")) + "");
	}

	public void getJsonTree() {
		// treepath defaults to "/0/", the root prefix that generateTreePath gives every path.
		renderText(userService.getJsonTree(getPara("treepath", "/0/")));
	}

	/** 修改密码：先按密码规则校验新密码，再校验旧密码并修改 */
	public void changePwd() {
		User user = getSessionAttr("User");
		String newPWD = getPara("newpwd", "");
		// Encrypted once and reused by both checks below.
		String encryptNewPWD = LoginService.encryptPassword(newPWD);
		String msg = userService.checkNewPWD(user.getStr("userid"), newPWD, encryptNewPWD);
		// Only the exact text "验证成功" continues: any other message from checkNewPWD is sent back
		// unchanged without checking the old password. Otherwise a true result from checkOldPWD
		// gives "修改成功" and false gives "旧密码错误".
		if (msg.equals("验证成功")) {
			msg = userService.checkOldPWD(user, LoginService.encryptPassword(getPara("oldpwd", "")), encryptNewPWD) ? "修改成功" : "旧密码错误";
		}
		renderText(msg);
	}
}
