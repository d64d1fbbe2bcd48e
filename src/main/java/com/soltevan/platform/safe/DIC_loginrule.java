/*
 * Active-record model for dic_loginrule keyed by keyid; the service reads and updates its row
 * whose keyid is 1.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

@TableBind(tableName = "dic_loginrule",pkName="keyid")
public class DIC_loginrule extends BaseModel<DIC_loginrule> {
    
    private static final long serialVersionUID = -6787639140167880280L;
    public static final DIC_loginrule dao = new DIC_loginrule();
    
}
