/*
 * Reads and writes the login-rule row whose keyid is 1 in dic_loginrule.
 */
package com.soltevan.platform.safe;

import com.alibaba.fastjson.JSONObject;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;

public class DIC_loginruleService{

	/**
	 * OneUser, OneTerminal and BindingIP each become checked when their column holds exactly true,
	 * and stay empty otherwise. The defaults are put first, so all three keys exist even when the
	 * row is missing.
	 */
	public JSONObject getOnFlag() {
		String strSQL = "select * from dic_loginrule where keyid='1' ";
		List<Record> list = Db.find(strSQL);
    	JSONObject objReturnValue = new JSONObject();
    	objReturnValue.put("OneUser", "");
    	objReturnValue.put("OneTerminal", "");
    	objReturnValue.put("BindingIP", "");
    	
    	for(Record re : list){
    		String strOneUser = re.getStr("OneUser");
    		String strOneTerminal = re.getStr("OneTerminal");
    		String strBindingIP = re.getStr("BindingIP");
    		
    		if(strOneUser.compareTo("true")==0){
    			objReturnValue.put("OneUser", "checked");
    		}
    		
    		if(strOneTerminal.compareTo("true")==0){
    			objReturnValue.put("OneTerminal", "checked");
    		}
    		
    		if(strBindingIP.compareTo("true")==0){
    			objReturnValue.put("BindingIP", "checked");
    		}
    	}
		return objReturnValue;
	}
	
	/**
	 * KeyID is forced to 1, so the update always targets the single rule row whatever key the
	 * request carried. Only then is the named column set. The reply is 设置成功！ when update() returns
	 * true and 设置失败！ otherwise.
	 */
	public String saveOrUpdate(DIC_loginrule doModel, String strFieldName, String strFieldValue) throws Exception {
		String strReturnValue = "";
		doModel.set("KeyID", "1");
		doModel.set(strFieldName, strFieldValue);
		if(doModel.update()){
			strReturnValue ="设置成功！";
		}else{
			strReturnValue ="设置失败！";
		}
        return strReturnValue;
    }
}
