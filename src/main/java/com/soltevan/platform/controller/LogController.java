/*
 * Serves the log table page by page as jqGrid JSON for log.html. Filters from the grid go through
 * JQGridUtil.json2sql, which fills the parameter list for its placeholders. Sorting uses a checked
 * column name, or opttime descending by default. The reply carries rows, page count, current page
 * and total records.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.util.JQGridUtil;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LogController
 * 
 */
@ControllerBind(controllerKey = "/myconsole/log", viewPath = "/WEB-INF/view")
public class LogController extends BaseController<Log> {

	@Override
	public void index() {

		this.render("log.html");
	}

	@Override
	public void getByPage() {

		String _search = this.getPara("_search");

		String strWhere = "";
		String strOrderby = "";
		List<Object> paras = new ArrayList<Object>();
		if (StrKit.notBlank(_search) && _search.equals("true")) {
			// json2sql adds the values for its placeholders to paras, which are bound in order by
			// paginate.
			strWhere = JQGridUtil.json2sql(this.getPara("filters"), paras);
		}

		//排序字段只允许字段名,排序方向只允许asc或desc
		if (StrKit.notBlank(this.getPara("sidx")) && this.getPara("sidx").trim().matches("[\\w.]+")) {
			// sidx is accepted only as word characters and dots, and any sord other than desc
			// becomes asc.
			strOrderby = " order by " + this.getPara("sidx").trim() + " "
					+ ("desc".equalsIgnoreCase(getPara("sord")) ? "desc" : "asc");
		} else {
			// Without a valid sort column, the newest entries come first.
			strOrderby = " order by opttime desc ";
		}
		Page<Record> list = Db.paginate(this.getParaToInt("page"),
				this.getParaToInt("rows"),
				"select *",
				"from " + this.getTableName() + " where 1=1 " + "  "
						+ strWhere + strOrderby, paras.toArray());

		Map map = new HashMap();
		// Ceiling of total rows over page size; 21 rows at 10 per page gives 2 + 1 = 3 pages.
		int total = list.getTotalRow() / this.getParaToInt("rows")
				+ ((list.getTotalRow() % this.getParaToInt("rows") == 0) ? 0
						: 1);
		map.put("rows", list.getList());
		map.put("total", total);
		map.put("page", this.getParaToInt("page"));
		map.put("records", list.getTotalRow());
		this.renderJson(map); 
	}
}
