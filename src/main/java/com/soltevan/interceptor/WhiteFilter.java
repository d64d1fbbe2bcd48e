/*
 * Lets a request through only when its client IP has a whitelist that allows the request URI. init
 * builds the map from the filter's init parameters: each parameter name is an IP, and its value is
 * a comma-separated list of path fragments. doFilter looks up the list by remote address and
 * either passes the request down the chain or writes a refusal message.
 */
package com.soltevan.interceptor;

import com.soltevan.core.MyUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 白名单过滤器,从过滤器初始化参数装载白名单
 *
 */
public class WhiteFilter implements Filter {

	Logger log = Logger.getLogger(WhiteFilter.class);
	/**
	 * Maps each client IP to its allowed path fragments; it is filled once in init and only read
	 * afterwards.
	 */
	private Map<String, List<String>> map = new HashMap<String, List<String>>();
	private final static String NONE = "none";
	private final static String ALL = "all";

	public void init(FilterConfig config) throws ServletException {
		log.info("初始化filter....");
		Enumeration<String> params = config.getInitParameterNames();
		while (params.hasMoreElements()) {
			String name = params.nextElement();
			String value = config.getInitParameter(name);
			List<String> whiteList = new ArrayList<String>();
			// A value with commas is split and each part trimmed; a value without commas is stored
			// whole, so every list has at least one entry.
			if (StringUtils.indexOf(value, ",") != -1) {
				String[] no = value.split(",");
				for (String str : no) {
					whiteList.add(StringUtils.trimToEmpty(str));
				}
			} else {
				whiteList.add(value);
			}
			map.put(name, whiteList);
		}
	}

	/**
	 * Matches by substring, not prefix. For example, the fragment "/api" allows "/ctx/api/list".
	 * An empty fragment matches every path, because indexOf("") returns 0.
	 */
	private boolean check(String path, List<String> whiteList) {
		if (whiteList == null || whiteList.size() <= 0) {
			return false;
		} else {
			for (String s : whiteList) {
				if (path.indexOf(s) > -1) {
					return true;
				}
			}
			return false;
		}
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		request.getSession();
		log.info("被filter过滤.......");
		String contextpath = MyUtil.getCTX();
		if ("/".equals(contextpath)) {
			contextpath = "";
		}
		// 按请求的ip查找允许访问的路径
		String host = request.getRemoteAddr();
		// A null address is looked up under the key "none", so an init parameter with that name
		// covers such requests.
		host = host == null ? NONE : host;
		List<String> whiteList = map.get(host);
		System.out.println("--whiteList--"+whiteList);
		// A list whose first entry is "all" opens every path for that IP.
		if (whiteList != null && whiteList.get(0).equals(ALL)) { // 开通所有路径
			chain.doFilter(request, response);
		} else if (check(request.getRequestURI(), whiteList)) {
			log.info("白名单");
			chain.doFilter(request, response);
		} else {
			log.info("黑名单");
			response.setHeader(
					"content-type", "text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("无权限访问");
			out.flush();
		}
	}

	public void destroy() {
		log.info("销毁filter....");
	}
}
