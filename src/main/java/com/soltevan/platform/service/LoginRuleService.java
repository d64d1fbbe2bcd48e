/*
 * Decides whether a user may log in by applying the login-rule row from dic_loginrule and the
 * account lock flag. It returns "ok" or a message naming the rule that blocked the login.
 */
package com.soltevan.platform.service;

import com.soltevan.platform.model.User;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginRuleService {
    Logger logger = LoggerFactory.getLogger(LoginRuleService.class);

    /**
     * 判断是否允许登录
     *
     * @param user 当前登录人信息
     * @return 成功返回“ok";否则返回错误信息
     */
    public  String doLogin(User user, String strLoginIP,String strUserBindingIP) {
        String strReturn="ok";
        String userID=user.getStr("userid");

        //①取登录规则表信息
        Record loginRule=Db.findFirst("select * from dic_loginrule where KeyID='1'");
        if(loginRule!=null){
            String strOneUser= loginRule.getStr("OneUser");
            String strOneTerminal= loginRule.getStr("OneTerminal");
            String strBindingIP= loginRule.getStr("BindingIP");

            //①当前用户同时只能在一个终端点录
            if(strOneUser.compareTo("true")==0){
                // loginUserID is looked up by user id and its value compared with the login IP;
                // the same IP, an empty value or no entry lets the login through.
                String strOldIP=(String) LoginService.loginUserID.get(userID);
                if(strOldIP!=null&&strOldIP.compareTo("")!=0){
                    if(strLoginIP.compareTo(strOldIP)!=0){
                        strReturn="同一个用户不支持在多个终端同时登录，请先正常退出其它终端登录！";
                    }
                }
            }


            //②一个终端在同一个时间只能登录一个用户  (strLoginIP)
            if(strOneTerminal.compareTo("true")==0){
                String strOldUserID=(String) LoginService.loginUserIP.get(strLoginIP);
                if(strOldUserID!=null&&strOldUserID.compareTo("")!=0){
                    if(userID.compareTo(strOldUserID)!=0){
                        strReturn="一个终端不支持在多个用户同时登录，请先确认其它用户已经退出！";
                    }
                }
            }

            //③用户和终端IP绑定登录
            if(strBindingIP.compareTo("true")==0){
                if(strUserBindingIP!=null&&strUserBindingIP.compareTo("")!=0){
                    if(strLoginIP.compareTo(strUserBindingIP)!=0){
                        strReturn="该用户只能在绑定的IP终端上登录！";
                    }
                }else{
                    strReturn="该用户还未绑定登录的IP地址！";
                }
            }
        }

        // The lock check runs last and overrides any earlier result; a null errorlock value throws
        // NullPointerException.
        if(user.getStr("errorlock").equals("true")){
            strReturn="账号被锁定，当日不能登录";
        }

        return strReturn;
    }



}
