/*
 * Web endpoint at /myconsole/dic_pwdrule. index exposes the password-rule settings as onflag and
 * renders dic/pwdrule.html. saveOrUpdate updates the single column named by FieldName to
 * FieldValue and renders the service's result text.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.TreeController;
import com.soltevan.core.routebind.ControllerBind;

@ControllerBind(controllerKey = "/myconsole/dic_pwdrule", viewPath = "/WEB-INF/view")
public class DIC_pwdruleController extends TreeController<DIC_pwdrule> {
	
	DIC_pwdruleService dic_pwdruleService = new DIC_pwdruleService();
	
	@Override
	public void index() {
		setAttr("onflag", dic_pwdruleService.getOnFlag());
        render("dic/pwdrule.html");
    }
	
	@Override
	public String saveOrUpdate() throws Exception {
		String strReturnValue = "";
		
		String strFieldName = getPara("FieldName");
		String strFieldValue = getPara("FieldValue");

		DIC_pwdrule dic_pwdrule = getModel(DIC_pwdrule.class, true);
	
		strReturnValue = dic_pwdruleService.saveOrUpdate(dic_pwdrule, strFieldName, strFieldValue);
		renderText(strReturnValue);
		return strReturnValue;
	}
	
}
