/*
 * Web controller for dictionary tables, with all data work delegated to one DicService. index
 * renders the catalogue tree, dicView shows one table's rows as JSON, getByTree returns one level
 * of children, and saveOrUpdate routes add, edit and delete by the oper parameter.
 */
package com.soltevan.platform.splitdic;

import com.soltevan.core.TreeController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.User;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.StrKit;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

@ControllerBind(controllerKey = "/myconsole/dic", viewPath = "/WEB-INF/view")
public class DicController extends TreeController {
	DicService dicService = new DicService();

	@Override
	public void index() {
		HttpSession session = getSession();
		User user = (User) session.getAttribute("User");
		String strDicJsonData = dicService.getDicJsonTree();
		setAttr("DicTree", strDicJsonData);
		render("dic.html");
	}

	public void dicView() throws Exception {
		String strTableName = getPara("TableName");
		String strTitleName = dicService.getTitleName(strTableName);
		setAttr("TableName", strTableName);
		setAttr("TitleName", strTitleName);
		setAttr("DicDataList",
				JsonKit.toJson(dicService.getAllData(strTableName)));
		render("dicdata.html");
	}

	@Override
	public void getByTree() {
		// A missing nodeid defaults to "0", the root parent, so the first call loads the top-level
		// rows.
		String strParentID = getPara("nodeid", "0");
		String strTableName = getPara("tablename");
		Map map = new HashMap<>();
		try {
			map = dicService.getByTree(strTableName, strParentID);
		} catch (Exception e) {
			// The service method declares Exception, so it is wrapped here to keep this override
			// free of checked exceptions.
			throw new RuntimeException(e);
		}
		renderJson(map);
	}

	@Override
	public String saveOrUpdate() {
		String oper = getPara("oper");
		// A blank or missing oper is answered with empty text before the service is reached, since
		// a null would fail in its switch.
		if (StrKit.isBlank(oper)) {
			renderText("");
			return "";
		}
		User usersession = getSessionAttr("User");
		renderText(dicService.saveOrUpdate(oper, usersession, getRequest()));
		return "";
	}
}
