/*
 * Routes /myconsole/report to the inherited BaseController actions for Report, with views under
 * /WEB-INF/view/platform.
 */
package com.soltevan.platform.report;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;

@ControllerBind(controllerKey = "/myconsole/report", viewPath = "/WEB-INF/view/platform")
public class ReportController extends BaseController<Report> {
		
}
