/*
 * Client IP lookup that delegates to getIpAddr on a new LoginService.
 */
package com.soltevan.platform.util;

import com.soltevan.platform.service.LoginService;

import javax.servlet.http.HttpServletRequest;

public class ServletKit {

	/** 客户端IP，按代理请求头取 */
	public static String getIp(HttpServletRequest request) {
		return new LoginService().getIpAddr(request);
	}
}
