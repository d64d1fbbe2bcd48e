/*
 * Active-record model for dic_pwdrule keyed by keyid; DIC_pwdruleService reads and updates its row
 * whose keyid is 1.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

@TableBind(tableName = "dic_pwdrule",pkName="keyid")
public class DIC_pwdrule extends BaseModel<DIC_pwdrule> {
    
    private static final long serialVersionUID = 4036439231795208974L;
    public static final DIC_pwdrule dao = new DIC_pwdrule();
    
}
