/*
 * Exposes DataDic records under the /myconsole/datadic route, with every behaviour inherited from
 * TreeController.
 */
package com.soltevan.platform.unitedic;

import com.soltevan.core.TreeController;
import com.soltevan.core.routebind.ControllerBind;

@ControllerBind(controllerKey = "/myconsole/datadic", viewPath = "/WEB-INF/view")
public class DataDicController extends TreeController<DataDic> {
}
