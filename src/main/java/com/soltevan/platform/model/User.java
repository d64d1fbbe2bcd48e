/*
 * Active-record model for t_user. verifyUser maps a userid to its keyid, returning an empty string
 * when the userid is blank or has no row. findByUserID loads the full row, or null when none
 * matches.
 */
package com.soltevan.platform.model;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Model;

@TableBind(tableName = "t_user",pkName="keyid")
public class User extends Model<User> {

	private static final long serialVersionUID = 5197551760684480928L;
	public static final User dao = new User();
	
	public String verifyUser(String userID) {
		if(StrKit.isBlank(userID)) return "";
		
		User userMode = dao.findFirst("select keyid from t_user where userid=?",new Object[]{userID});
		if (userMode == null) {
			return "";
		}else{
			return userMode.getStr("keyid");
		}
	}
	
	public User findByUserID(String userID) {
        return dao.findFirst("select * from t_user where userid=?", new Object[]{userID});
    }

}
