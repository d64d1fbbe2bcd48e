/*
 * Wraps a request so that getParameter, getParameterValues and getParameterMap return values with
 * < and > replaced by &lt; and &gt;, leaving all other characters unchanged; for example "<b>"
 * becomes "&lt;b&gt;".
 */
package com.soltevan.core;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 转义请求参数中的尖括号，防止XSS
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	public RequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return clean(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return clean(super.getParameterValues(name));
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map on each call, holding cleaned copies; the wrapped request's own
		// parameters stay as sent.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
			map.put(entry.getKey(), clean(entry.getValue()));
		}
		return map;
	}

	private static String[] clean(String[] values) {
		// A null value (an absent parameter) stays null, so callers can still tell absence from an
		// empty value.
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = clean(values[i]);
		}
		return cleaned;
	}

	private static String clean(String value) {
		return value == null ? null : value.replace("<", "&lt;").replace(">", "&gt;");
	}
}
