/*
 * Passes each request down the JFinal handler chain wrapped in RequestWrapper, except targets that
 * begin with any comma-separated prefix listed under xssExcept in myconfig.properties.
 */
package com.soltevan.core;

import com.jfinal.handler.Handler;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**如果使用自定义Handler，需要在jfinalconfig中实例化，如下
 * me.add(new XssHandler());
 * 除myconfig.properties中xssExcept配置的路径外，请求都用RequestWrapper包装后再处理
 */
public class XssHandler extends Handler {

	@Override
	public void handle(String target, HttpServletRequest request, HttpServletResponse response, boolean[] isHandled) {
		boolean except=false;
		String xssExcept=PropKit.use("myconfig.properties").get("xssExcept");
		if(StrKit.notBlank(xssExcept)){
			String[] xssExcepts=xssExcept.split(",");
			for(int i=0;i<xssExcepts.length;i++){
				String url=xssExcepts[i].trim();
				// Matching is by prefix, so an entry "/upload" also exempts "/uploadFile".
				if(target.startsWith(url)){
					except=true;
					break;
				}
			}
		}
		if(except){
			next.handle(target, request, response, isHandled);
		}else{ 
			// Only the request is wrapped; the response and isHandled pass through unchanged.
			RequestWrapper xssRequest = new RequestWrapper(request);
			next.handle(target, xssRequest, response, isHandled);
		}
	}
}
