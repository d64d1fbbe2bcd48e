/*
 * Active-record model for table t_workflow keyed by keyid; dao is the shared instance used for
 * queries.
 */
package com.soltevan.workflow;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Model;

@TableBind(tableName = "t_workflow", pkName = "keyid")
public class Workflow extends Model<Workflow> {
	public static final Workflow dao = new Workflow();
}
