/*
 * Active-record model for table t_job keyed by keyid, built on BaseModel, with dao as the shared
 * query instance.
 */
package com.soltevan.platform.model;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

@TableBind(tableName = "t_job",pkName="keyid")
public class Job extends BaseModel<Job> {
	
	private static final long serialVersionUID = -5021402041348367997L;
	public static final Job dao = new Job();
	
}
