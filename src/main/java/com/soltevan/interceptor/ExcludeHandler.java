package com.soltevan.interceptor;

import com.jfinal.handler.Handler;
import com.jfinal.kit.Prop;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 排除指定url的处理器
 *
 */
public class ExcludeHandler extends Handler {
	
	/**
	 * Reads the comma-separated excludeServlertUrl list from myconfig.properties on every request
	 * and stops the handler chain for any target that starts with a listed entry. For example,
	 * with "/static,/druid" the target "/static/app.js" is excluded. An excluded request never
	 * reaches the next handler, and isHandled is left unchanged.
	 */
	@Override
	public void handle(String target, HttpServletRequest request,
			HttpServletResponse response, boolean[] isHandled) {
		// 是否被排除
		boolean except = false;
		Prop prop = PropKit.use("myconfig.properties");
		String excludeUrl = prop.get("excludeServlertUrl");
		// 不拦截的url
		if (StrKit.notBlank(excludeUrl)) {
			String[] excludeUrls = excludeUrl.split(",");
			for (int i = 0; i < excludeUrls.length; i++) {
				String url = excludeUrls[i].trim();
				if (target.startsWith(url)) {
					except = true;
					break;
				}
			}
		}
		if (!except) {
			/* 执行请求原有逻辑 */
			next.handle(target, request, response, isHandled);
		}
	}

}
