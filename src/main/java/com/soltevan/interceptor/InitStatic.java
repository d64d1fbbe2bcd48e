/*
 * Writes the process editor's app-cfg.js under the work path, setting contextRoot to the context
 * path followed by "/service". Write failures are only printed, so the caller is not told about
 * them.
 */
package com.soltevan.interceptor;

import com.soltevan.core.MyUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 写入流程编辑器的js配置
 *
 */
public class InitStatic {

	public static void write(){
		String filePath = MyUtil.getWorkPath() + "assets/process-editor/editor-app/app-cfg.js";
		String config = "'use strict';\n" +
                "var ACTIVITI = ACTIVITI || {};\n" +
                "ACTIVITI.CONFIG = {'contextRoot' : '" + MyUtil.getCTX() + "/service'};";
		 try {
	            FileUtils.writeStringToFile(new File(filePath), config, "utf-8");
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	}
}
