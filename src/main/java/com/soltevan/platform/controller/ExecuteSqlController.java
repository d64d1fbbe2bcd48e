/*
 * Runs SQL typed into a console page. The posted text is URL-decoded, stripped of "--" comments,
 * split at semicolons, and each statement is executed in order. Statements starting with select
 * return their rows as JSON; all others run as updates. The reply is the last select's JSON, a
 * success text, or the message of the first exception.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.routebind.ControllerBind;
import com.jfinal.core.Controller;
import com.jfinal.kit.JsonKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Sql工具界面
@ControllerBind(controllerKey = "/myconsole/executeSql", viewPath = "/WEB-INF/view/platform")
public class ExecuteSqlController extends Controller {

	private static final Logger logger = LoggerFactory.getLogger(ExecuteSqlController.class);

	public void index() {

		render("executesql.html");
	}

	public void run() {
		String strSqls = this.getPara("sqls", "");

		try {
			strSqls = URLDecoder.decode(strSqls, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		logger.info("--sql--" + strSqls);

		// Removes each "--" comment up to the line end, along with the whitespace before it.
		strSqls = strSqls.replaceAll("[\\s]*--[^\\r\\n]*?(\\r\\n|$)", "");

		List<String> arrSqls = new ArrayList<>();

		// 取得SQL，按分号拆分
		Pattern pattern = Pattern.compile("([\\s\\S]*?)(;\\s*[\\r\\n]*|$)",Pattern.CASE_INSENSITIVE);
		// Each match takes the shortest text up to a semicolon or the end. "select 1; update t set
		// a=1" gives two statements, and empty matches are dropped by the trim check.
		Matcher matcher = pattern.matcher(strSqls);
		while (matcher.find()) {
			String sql = matcher.group(1);
			sql = sql.trim();
			if (sql.length() <= 0) {
				continue;
			}
			arrSqls.add(sql);
		}

		String result = "执行成功";

		try {
			for (int i = 0; i < arrSqls.size(); i++) {
				String sql = arrSqls.get(i);
				// Each select overwrites result, so only the last one's rows are returned. No
				// transaction is opened here, so statements run before an exception are not undone
				// by this method.
				if (sql.toLowerCase().startsWith("select")) {
					List<Record> list = Db.find(sql);
					result = JsonKit.toJson(list);
				} else {
					Db.update(sql);
				}
			}
		} catch (Exception e) {
			result = e.getMessage();
		}

		this.renderText(result); 
	}
}
