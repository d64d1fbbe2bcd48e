/*
 * Keeps database backup records through BaseController's model binding and drives the backup work
 * through a Spring bean named "dbBak". Adding a record saves it and then runs an export under its
 * new key. Deleting removes each listed row together with its backup. imp restores a backup by key
 * and replies with the service message, or a success text when that message is blank.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.MyUtil;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.DbBak;
import com.soltevan.platform.model.User;
import com.soltevan.platform.service.DbBakService;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;

/**
 * DbBakController
 * 
 */
@ControllerBind(controllerKey = "/myconsole/dbbak", viewPath = "/WEB-INF/view")
public class DbBakController extends BaseController<DbBak> {

	/**
	 * Fetched by bean name from the Spring application context when the controller instance is
	 * created.
	 */
	DbBakService dbBak = (DbBakService) SpringContextUtil
			.getApplicationContext().getBean("dbBak");

	@Override
	public void index() {

		this.render("dbbak.html");
	}

	@Override
	public String saveOrUpdate() throws Exception {
		String oper = getPara("oper");
		// A fresh UUID is made up front. It becomes the key on add, and on edit only when the
		// posted model carries no keyid.
		String keyid = MyUtil.getUUID();
		if (StrKit.notBlank(oper)) {

			User user = getSessionAttr("User");

			// Binds request parameters into a new instance of the controller's model type.
			Model dbbak = this
					.getModel(((Model) Class.forName(getClazz().getName())
							.newInstance()).getClass(), true);
			switch (oper) {
			case "add":
				dbbak.set("keyid", keyid);

				dbbak.set("InsertTime", MyUtil.getDateTime());
				dbbak.set("InsertUserid", user.getStr("keyid"));

				dbbak.set("UpdateTime", MyUtil.getDateTime());
				dbbak.set("UpdateUserid", user.getStr("keyid"));

				renderText(dbbak.save() + "");

				// The export runs after the row is saved and the reply text is set, using the same
				// keyid.
				dbBak.exp(keyid);

				break;
			case "edit":
				dbbak.set("UpdateTime", MyUtil.getDateTime());
				dbbak.set("UpdateUserid", user.getStr("keyid"));

				if (StrKit.notBlank(dbbak.getStr("keyid"))) {
					keyid = dbbak.getStr("keyid");
					renderText(dbbak.update() + "");
				} else {
					dbbak.set("keyid", keyid);
					renderText(dbbak.save() + "");
				}

				break;
			case "del":
				// Takes a comma-separated key list; "a,b" deletes row a and its backup, then row b
				// and its backup.
				String[] keyids = this.getPara("keyid", "").split(",");
				for (int i = 0; i < keyids.length; i++) {
					Db.update("delete from " + getTableName() + " where keyid=?",
							new Object[] { keyids[i] });
					dbBak.delBak(keyids[i]);
				}
				renderText("");
				keyid = this.getPara("keyid");
				break;
			}

		}

		// For del, the returned key is the raw parameter, which may be a comma list.
		return keyid;
	}

	public void imp() {
		String keyID=getPara("keyID");
		
		String msg=dbBak.imp(keyID);
		
		// A blank message from imp counts as success.
		if (StrKit.isBlank(msg))
		{
			msg="恢复成功";
		}
		renderText(msg);
	}

}
