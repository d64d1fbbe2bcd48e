/*
 * Answers the process-editor route with a page whose script closes the browser window straight
 * away.
 */
package com.soltevan.workflow;

import com.soltevan.core.routebind.ControllerBind;
import com.jfinal.core.Controller;

@ControllerBind(controllerKey = "/assets/process-editor", viewPath = "/WEB-INF/view")
public class ProcessEditor extends Controller {
	public void index() {
		//马上关闭
		renderHtml("<script>window.close();</script>");
	}
}
