/*
 * Copies every LDAP person into the user store: console config is initialised first, then the
 * Spring context supplies the userDao bean, each mapped User is saved in turn, and the total is
 * printed.
 */
package com.soltevan.platform.si.ldap;

import com.soltevan.platform.config.MyConfig;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.SpringContextUtil;

import java.util.List;

import org.springframework.context.ApplicationContext;

public class Sync {

	// 同步程序
	public static void main(String[] args) {
		MyConfig mc = new MyConfig();
		mc.initConsole();
		ApplicationContext cxt = SpringContextUtil.getApplicationContext();
		UserDaoLdapImpl userDao = (UserDaoLdapImpl) cxt.getBean("userDao");
		List<User> users = userDao.getAllPersonNames();
		for (int i = 0; i < users.size(); i++) {
			users.get(i).save();
		}
		System.out.println(users.size());
	}
}
