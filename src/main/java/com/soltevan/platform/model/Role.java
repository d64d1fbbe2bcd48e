/*
 * Active-record model bound to table t_role, primary key keyid, with a shared dao.
 */
package com.soltevan.platform.model;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

@TableBind(tableName = "t_role",pkName="keyid")
public class Role extends BaseModel<Role> {
	
	public static final Role dao = new Role();
	
}
