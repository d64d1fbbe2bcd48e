/*
 * String constants: cache-key prefixes and an app flag for SMS verification, plus the default
 * login password, reached as Const.smsCode.X or Const.LoginPwd.X.
 */
package com.soltevan.platform.util;

/**
 * Fields of the nested interfaces are implicitly public static final, so they are compile-time
 * constants.
 */
public interface Const {
    /** ---------------功能常量开始-----------------------*/

    /**
     * 短信验证常量
     */
    interface smsCode {
        /*app验证使用*/
        String VALIDATE_SM_APP = "VALIDATE_SM_APP";
        /*短信验证码key cache前缀*/
        String SM_CODE = "sm_code_";
        /*登录短信验证令牌 cache前缀*/
        String SM_SESSION_TOKEN = "sm_session_token_";
        /*登录短信验证设备id cache前缀*/
        String SM_SESSION_DEVICEID = "sm_session_deviceId_";
        /*登录之前最后登录的设备id*/
        String TR_LOGIN_LAST_DEVICEID = "tr_login_last_deviceid_";
    }

    /**
     * 登录密码常量
     */
    interface  LoginPwd{
        /*默认登录密码*/
        String DEFAULT_PWD = "A123456@";
    }
    /** ---------------功能常量结束-----------------------*/

}
