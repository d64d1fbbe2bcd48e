/*
 * Active-record model for table t_report with primary key keyid and a shared dao.
 */
package com.soltevan.platform.report;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Model;

@TableBind(tableName = "t_report",pkName="keyid")
public class Report extends Model<Report> {
	
	public static final Report dao = new Report();
	
}
