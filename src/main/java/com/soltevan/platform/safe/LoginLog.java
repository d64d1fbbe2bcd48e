/*
 * Active-record model for t_loginlog keyed by keyid; getErrorLockNum pages through it by
 * OPTUSERID, newest OPTTIME first.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

@TableBind(tableName = "t_loginlog",pkName="keyid")
public class LoginLog extends BaseModel<LoginLog> {

	public static final LoginLog dao = new LoginLog();

}
