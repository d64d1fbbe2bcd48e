/*
 * Serves the login-log page and the paged JSON rows behind its jqGrid table, reading t_loginlog
 * with optional grid filters and sorting.
 */
package com.soltevan.platform.safe;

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

@ControllerBind(controllerKey = "/myconsole/loginlog", viewPath = "/WEB-INF/view")
public class LoginLogController extends BaseController<Log> {
     
	@Override
	public void index() {
		render("loginlog.html");
	}

	@Override
	public void getByPage() {
		String _search = getPara("_search");
		String strWhere = "";
		String strOrderby = "";
		List<Object> paras = new ArrayList<Object>();
		// Filters apply only when jqGrid sends _search=true; json2sql returns a where fragment and
		// appends its bind values to paras in the same order.
		if (StrKit.notBlank(_search) && _search.equals("true")) {
			strWhere = JQGridUtil.json2sql(getPara("filters"), paras);
		}
		if (StrKit.notBlank(getPara("sidx"))) {
			// 排序列只保留标识符字符，排序方向只允许 asc/desc
			String sord = "desc".equalsIgnoreCase(getPara("sord")) ? "desc" : "asc";
			strOrderby = " order by " + getPara("sidx").replaceAll("[^A-Za-z0-9_.]", "") + " " + sord;
		} else {
			// Without a sort column, the newest entries come first.
			strOrderby = " order by opttime desc ";
		}
		Page<Record> list = Db.paginate(getParaToInt("page"),
				getParaToInt("rows"),
				"select *",
				"from t_loginlog  where 1=1   " + strWhere+strOrderby, paras.toArray());
		Map map = new HashMap();
		// The page count rounds up: 45 records at 20 rows per page gives 2 + 1 = 3. rows must be a
		// positive integer, since zero throws ArithmeticException.
		int total = list.getTotalRow() / getParaToInt("rows")
				+ (list.getTotalRow() % getParaToInt("rows") == 0 ? 0 : 1);
		map.put("rows", list.getList());
		map.put("total", total);
		map.put("page", getParaToInt("page"));
		map.put("records", list.getTotalRow());
		renderJson(map);
	}

}
