/*
 * Backs the install page. getDbInfo reads the connection settings for one database type from
 * myconfig.properties and returns them as JSON. impl runs the setup script against the posted
 * connection through SqlImp.exec. It then writes the posted type and settings back to the same
 * file as the active database and replies with a text message.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.util.db.SqlImp;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * InstallController
 * 
 */
@ControllerBind(controllerKey = "/install", viewPath = "/WEB-INF/view")
public class InstallController extends Controller {

	public void index() {

		this.render("install.html");
	}

	public void getDbInfo() {
		Map<String, String> dbInfo = new HashMap<String, String>();
		try {
			PropertiesConfiguration myconfig = new PropertiesConfiguration(
					"myconfig.properties");

			// When no DbType is posted, the configured "db" key picks the type.
			String strDbType = this.getPara("DbType");

			if (StrKit.isBlank(strDbType)) {
				strDbType = myconfig.getString("db");
			}

			dbInfo.put("DbType", strDbType);

			// Keys are the type name plus a suffix; type T reads TDriver, TUrl, TUser and
			// TPassword.
			dbInfo.put("Driver", myconfig.getString(strDbType + "Driver"));
			dbInfo.put("Url", myconfig.getString(strDbType + "Url"));
			dbInfo.put("User", myconfig.getString(strDbType + "User"));
			dbInfo.put("Password", myconfig.getString(strDbType + "Password"));

		} catch (Exception e) {
			// On error, the map is still rendered with whatever was filled before the exception.
			e.printStackTrace();
		}

		this.renderJson(dbInfo);
	}

	/**
	 * 数据初始化
	 */
	public void impl() {
		String msg = "数据库脚本初始化成功，请重启中间件进入系统";

		try {

			PropertiesConfiguration myconfig = new PropertiesConfiguration(
					"myconfig.properties");

			String strDbType = this.getPara("DbType");
			String strDriver = this.getPara("Driver");
			String strUrl = this.getPara("Url");
			String strUser = this.getPara("User");
			String strPassword = this.getPara("Password");

			// 执行脚本
			String strResult = SqlImp.exec(strDbType, strDriver, strUrl,
					strUser, strPassword);
			// A non-blank script result replaces the success message, but the settings below are
			// still saved.
			if (StrKit.notBlank(strResult)) {
				msg = strResult;
			}

			myconfig.setProperty("db", strDbType);
			myconfig.setProperty(strDbType + "Driver", strDriver);
			myconfig.setProperty(strDbType + "Url", strUrl);
			myconfig.setProperty(strDbType + "User", strUser);
			myconfig.setProperty(strDbType + "Password", strPassword);

			// Writes the changed keys back to myconfig.properties; the success message asks for a
			// middleware restart before the new settings are used.
			myconfig.save();

		} catch (Exception e) {
			msg = "操作失败";
			e.printStackTrace();
		}

		this.renderText(msg);
	}
}
