/*
 * Lookups on t_org by the business code orgid. verifyOrg returns the row's keyid or an empty
 * string, findByOrgID returns the full row or null, and checkOrg tells whether the orgid exists.
 * verifyUserOrg checks whether a user's roles grant that org.
 */
package com.soltevan.platform.model;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;

@TableBind(tableName = "t_org",pkName="keyid")
public class Org extends BaseModel<Org> {

	public static final Org dao = new Org();
	
	public String verifyOrg(String orgID) {
		if(StrKit.isBlank(orgID)) return "";
		
		Org orgMode = dao.findFirst("select keyid from t_org where orgid=?",new Object[]{orgID});
		if(orgMode == null) return "";
		return orgMode.getStr("keyid");
	}
	
	public Org findByOrgID(String orgID) {
        return dao.findFirst("select * from t_org where orgid=?", new Object[]{orgID});
    }

    /**
     * Returns an empty string for a blank orgID, no when none of the user's granted orgs matches,
     * and ok otherwise.
     */
    public String verifyUserOrg(String orgID, String strUserId) {
        if (StrKit.isBlank(orgID)) return "";

        // Grants are t_role_perm rows with permtype org whose roleid is one of the user's roles in
        // t_user_role. strUserId is matched against userkeyid, and permid against orgid.
        List<Record> listOrg = Db.find("select * from t_org where orgid in (select distinct permid from t_role_perm where permtype = 'org' and roleid in (select roleid from t_user_role where userkeyid = ?) ) and orgid=?", new Object[]{strUserId, orgID});

        if (listOrg.size() <= 0) {
            return "no";
        } else {
            return "ok";
        }

    }
    public boolean checkOrg(String strDelOrgID) {

        Org org = dao.findFirst("SELECT KeyID from t_org WHERE orgid = ? ",new Object[]{strDelOrgID});
        if (org != null) {
            return true;
        } else {
            return false;
        }

    }
	
}
