/*
 * Active-record model for table t_task keyed by keyid, with dao as the shared instance used for
 * queries.
 */
package com.soltevan.platform.model;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Model;

@TableBind(tableName = "t_task",pkName="keyid")
public class Task extends Model<Task> {
	private static final long serialVersionUID = 6390675625172143633L;
	public static final Task dao = new Task();
	
}
