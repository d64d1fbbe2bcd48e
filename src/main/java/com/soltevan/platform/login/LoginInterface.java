/*
 * Hook that each application implements to initialise itself after console login.
 */
package com.soltevan.platform.login;

import javax.servlet.http.HttpServletRequest;

/**
 * 登录后进入控制台时各应用的初始化，实现类由LoginService.initApp扫描调用
 */
public interface LoginInterface {

	void init(HttpServletRequest req);
}
