/*
 * Web endpoint at /myconsole/dic_loginrule. index puts the login-rule checkbox states in onflag
 * and renders dic/loginrule.html. saveOrUpdate sets the one column named by FieldName to
 * FieldValue through the service and renders the resulting text.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.TreeController;
import com.soltevan.core.routebind.ControllerBind;

@ControllerBind(controllerKey = "/myconsole/dic_loginrule", viewPath = "/WEB-INF/view")
public class DIC_loginruleController extends TreeController<DIC_loginrule> {
	
	DIC_loginruleService dic_loginruleService = new DIC_loginruleService();
	
	@Override
	public void index() {
		setAttr("onflag", dic_loginruleService.getOnFlag());
        render("dic/loginrule.html");
    }
	
	@Override
	public String saveOrUpdate() throws Exception {
		String strReturnValue = "";
		
		String strFieldName = getPara("FieldName");
		String strFieldValue = getPara("FieldValue");

		DIC_loginrule dic_loginrule = getModel(DIC_loginrule.class, true);
	
		strReturnValue = dic_loginruleService.saveOrUpdate(dic_loginrule, strFieldName, strFieldValue);
		renderText(strReturnValue);

		return strReturnValue;
	}
	
}
