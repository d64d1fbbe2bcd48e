/*
 * Active-record model bound to table t_dbbak with primary key keyid, queried through the shared
 * dao.
 */
package com.soltevan.platform.model;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Model;

@TableBind(tableName = "t_dbbak",pkName="keyid")
public class DbBak extends Model<DbBak> {
	
	public static final DbBak dao = new DbBak();
	
}
