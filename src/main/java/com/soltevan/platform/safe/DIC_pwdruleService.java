/*
 * Works with the password-rule row whose keyid is 1 in dic_pwdrule, and with t_loginlog. getOnFlag
 * turns the row into values for the settings page, and saveOrUpdate changes one column of it.
 * getErrorLockNum uses the row's threshold and a user's newest login-log entries to work out how
 * many failed attempts remain.
 */
package com.soltevan.platform.safe;

import com.alibaba.fastjson.JSONObject;
import com.soltevan.platform.model.User;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;

public class DIC_pwdruleService{

	/**
	 * Every key is put with an empty default first, so all keys exist even when the row is
	 * missing. Flag columns become checked only when they hold exactly true. EditOverTime,
	 * ErrorLockNum and ErrorStopNum are copied as numbers.
	 */
	public JSONObject getOnFlag() {
		String strSQL = "select * from dic_pwdrule where keyid='1' ";
		List<Record> list = Db.find(strSQL);
    	JSONObject objReturnValue = new JSONObject();
    	objReturnValue.put("EditPWDFlag", "");
    	objReturnValue.put("EditOverTime", "");
    	objReturnValue.put("EditRemindFlag", "");
    	objReturnValue.put("EditForceFlag", "");
    	objReturnValue.put("MakePWDFlag", "");
    	objReturnValue.put("MakeCapitalFlag", "");
    	objReturnValue.put("MakeNumberFlag", "");
    	objReturnValue.put("MakeSignFlag", "");
    	objReturnValue.put("MakeEightFlag", "");
    	objReturnValue.put("ErrorPWDFlag", "");
    	objReturnValue.put("ErrorLockNum", "");
    	objReturnValue.put("ErrorStopNum", "");
    	objReturnValue.put("UsePWDFlag", "");
    	objReturnValue.put("UseHisStopFlag", "");
    	objReturnValue.put("UseEncryptFlag", "");
    	
    	for(Record re : list){
    		String strEditPWDFlag = re.getStr("EditPWDFlag");
    		if(strEditPWDFlag.compareTo("true")==0){
    			objReturnValue.put("EditPWDFlag", "checked");
    		}
    		
    		// getInt yields an Integer that is unboxed into int here, so this column must be
    		// non-null in the row; the same holds for ErrorLockNum and ErrorStopNum below.
    		int editOverTime = re.getInt("EditOverTime");
    		objReturnValue.put("EditOverTime", editOverTime);
    		
    		String strEditRemindFlag = re.getStr("EditRemindFlag");
    		if(strEditRemindFlag.compareTo("true")==0){
    			objReturnValue.put("EditRemindFlag", "checked");
    		}
    		
    		String strEditForceFlag = re.getStr("EditForceFlag");
    		if(strEditForceFlag.compareTo("true")==0){
    			objReturnValue.put("EditForceFlag", "checked");
    		}
    		
    		String strMakePWDFlag = re.getStr("MakePWDFlag");
    		if(strMakePWDFlag.compareTo("true")==0){
    			objReturnValue.put("MakePWDFlag", "checked");
    		}
    		
    		String strMakeCapitalFlag = re.getStr("MakeCapitalFlag");
    		if(strMakeCapitalFlag.compareTo("true")==0){
    			objReturnValue.put("MakeCapitalFlag", "checked");
    		}
    		
    		String strMakeNumberFlag = re.getStr("MakeNumberFlag");
    		if(strMakeNumberFlag.compareTo("true")==0){
    			objReturnValue.put("MakeNumberFlag", "checked");
    		}
    		
    		String strMakeSignFlag = re.getStr("MakeSignFlag");
    		if(strMakeSignFlag.compareTo("true")==0){
    			objReturnValue.put("MakeSignFlag", "checked");
    		}
    		
    		String strMakeEightFlag = re.getStr("MakeEightFlag");
    		if(strMakeEightFlag.compareTo("true")==0){
    			objReturnValue.put("MakeEightFlag", "checked");
    		}
    		
    		String strErrorPWDFlag = re.getStr("ErrorPWDFlag");
    		if(strErrorPWDFlag.compareTo("true")==0){
    			objReturnValue.put("ErrorPWDFlag", "checked");
    		}
    		
    		int errorLockNum = re.getInt("ErrorLockNum");
    		objReturnValue.put("ErrorLockNum", errorLockNum);
    		
    		int errorStopNum = re.getInt("ErrorStopNum");
    		objReturnValue.put("ErrorStopNum", errorStopNum);
    		
    		String strUsePWDFlag = re.getStr("UsePWDFlag");
    		if(strUsePWDFlag.compareTo("true")==0){
    			objReturnValue.put("UsePWDFlag", "checked");
    		}
    		
    		String strUseHisStopFlag = re.getStr("UseHisStopFlag");
    		if(strUseHisStopFlag.compareTo("true")==0){
    			objReturnValue.put("UseHisStopFlag", "checked");
    		}
    		
    		String strUseEncryptFlag = re.getStr("UseEncryptFlag");
    		if(strUseEncryptFlag.compareTo("true")==0){
    			objReturnValue.put("UseEncryptFlag", "checked");
    		}
    	}
		
    	return objReturnValue;
	}
	
	/**
	 * The same single-row update as the login-rule service. KeyID is pinned to 1 before the named
	 * column is set, and the reply text follows update()'s boolean result.
	 */
	public String saveOrUpdate(DIC_pwdrule doModel, String strFieldName, String strFieldValue) throws Exception {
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
	
	/**
	 * Returns -1 when the row is missing or errorpwdflag is not true. Otherwise it starts from
	 * errorlocknum and subtracts one for each consecutive 失败 entry, newest first. For example,
	 * with errorlocknum 5 and latest rows 失败, 失败, 成功, the result is 3.
	 */
	public int getErrorLockNum(String optUserID){
		DIC_pwdrule pwdrule = DIC_pwdrule.dao.findFirst("select * from dic_pwdrule where keyid='1' and errorpwdflag='true'");
		int surplus = -1;//剩余次数
		if(pwdrule != null){
			int errorLockNum = pwdrule.getInt("errorlocknum");
			// Page one with page size errorlocknum limits the scan to that many newest rows. Five
			// straight failures against a limit of 5 therefore end at 0 and never go below it.
			Page<LoginLog> page_loglist = LoginLog.dao.paginate(1, errorLockNum, "select *", "FROM t_loginlog WHERE OPTUSERID=? ORDER BY OPTTIME DESC",new Object[]{optUserID});
			List<LoginLog> list = page_loglist.getList();
			surplus = errorLockNum;
			for(int i=0;i<list.size();i++){
				LoginLog loginLog = list.get(i);
				//最近的登录记录中遇到非失败记录即停止计数
				if(!loginLog.getStr("doflag").equals("失败")){
					return surplus;
				}
				surplus --;
			}
		}
		
		return surplus;
	}
	
	public String doLogin(User user){
		String msg = "ok";
		//报错锁
		if(user.getStr("errorlock").equals("true")){
			
		}
		
		return msg;
	}

}
