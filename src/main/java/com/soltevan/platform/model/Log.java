/*
 * Writes audit rows. saveUserLog inserts into t_log, taking the client address from request
 * headers. recordLog, loginLog and releaseLog insert into t_log, t_loginlog and t_releaselog,
 * taking the address, ID and name from attributes set on the User. Each row gets a fresh UUID key
 * and the current time from MyUtil. recordLog also copies its row into t_weblog when the mode is
 * 信息管理. deleteLogData removes one t_log row by KeyID.
 */
package com.soltevan.platform.model;

import com.soltevan.core.MyUtil;
import com.soltevan.core.tablebind.TableBind;
import com.soltevan.interceptor.AuthInterceptor;
import com.jfinal.aop.Before;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;

import javax.servlet.http.HttpServletRequest;

/**
 * 日志：
 * 登录日志
 * 操作日志
 */
@TableBind(tableName = "t_log",pkName="keyid")
public class Log extends Model<Log> {

    private static final long serialVersionUID = 1794203946366170263L;
    public static final Log dao = new Log();

    
    @Before(AuthInterceptor.class)
    public static void deleteLogData(String id){
        Log log = dao.findFirst("select * from t_log where KeyID=?",new Object[]{id});
        if(log != null){
            dao.deleteById(id);
        }
    }
    
    /**
     * opttype, optobj and optuserid are stored as given; only the address is derived from the
     * request.
     */
    public void saveUserLog(String opttype,String optobj,String optuserid, HttpServletRequest request){
        String optip = request.getHeader("X-Requested-For");
        //依次检查代理请求头，都没有时使用远程地址
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            // A header value of unknown, in any letter case, counts as absent just like a blank
            // one, so the next header is tried.
            optip = request.getHeader("X-Forwarded-For");
        }
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            optip = request.getHeader("Proxy-Client-IP");
        }
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            optip = request.getHeader("WL-Proxy-Client-IP");
        }
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            optip = request.getHeader("HTTP_CLIENT_IP");
        }
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            optip = request.getHeader("HTTP_X_FORWARDED_FOR");
        }
        if(StrKit.isBlank(optip) || "unknown".equalsIgnoreCase(optip)) {
            optip = request.getRemoteAddr();
        }
        // Only these six columns are listed, so TID, OPTMode, DoFlag and the other columns that
        // recordLog fills are not written by this insert.
        Db.update("insert into t_log(KeyID,optip,opttime,opttype,optobj,optuserid)values(?,?,?,?,?,?)", new Object[]{MyUtil.getUUID(),optip,MyUtil.getDateTime(),opttype,optobj,optuserid});
    }

    //DoFlag 成功，失败
    public void recordLog(String strTID, String strOPTMode, String strOPTType, String strOPTInfo, User user) {

        String strSQL = "";
        String strOPTIP = user.get("Ip");
        String strOPTUserID = user.get("UserID");
        String strOPTUserName = user.get("UserName");
        
        // The same key and time are reused for the t_weblog copy below, so both rows carry
        // identical KeyID and OPTTime.
        String strKeyID = MyUtil.getUUID();
        String strOPTTime = MyUtil.getDateTime();

        strSQL = "insert into t_log(KeyID,TID,OPTMode,OPTType,OPTInfo,OPTTime,OPTIP,OPTUserID,OPTUserName,DoFlag)values(?,?,?,?,?,?,?,?,?,?)";
        Db.update(strSQL, new Object[]{strKeyID,strTID,strOPTMode,strOPTType,strOPTInfo,strOPTTime,strOPTIP,strOPTUserID,strOPTUserName,"成功"});

        // compareTo returns zero only on an exact match. A null mode would throw here, after the
        // t_log insert has already run.
        if(strOPTMode.compareTo("信息管理")==0){
            String strSQL1 = "insert into t_weblog(KeyID,TID,OPTMode,OPTType,OPTInfo,OPTTime,OPTIP,OPTUserID,OPTUserName,DoFlag)values(?,?,?,?,?,?,?,?,?,?)";
            Db.update(strSQL1, new Object[]{strKeyID,strTID,strOPTMode,strOPTType,strOPTInfo,strOPTTime,strOPTIP,strOPTUserID,strOPTUserName,"成功"});
        }

    }

    //DoFlag 成功，失败
    public void loginLog(String strDoFlag, String strOPTMode, String strOPTType, String strOPTInfo, User user) {

        String strSQL = "";
        String strOPTIP = user.get("Ip");
        String strOPTUserID = user.get("UserID");
        String strOPTUserName = user.get("UserName");
        
        String strKeyID = MyUtil.getUUID();
        String strOPTTime = MyUtil.getDateTime();

        strSQL = "insert into t_loginlog(KeyID,DoFlag,OPTMode,OPTType,OPTInfo,OPTTime,OPTIP,OPTUserID,OPTUserName)values(?,?,?,?,?,?,?,?,?)";
        Db.update(strSQL, new Object[]{strKeyID,strDoFlag,strOPTMode,strOPTType,strOPTInfo,strOPTTime,strOPTIP,strOPTUserID,strOPTUserName});

    }

    /**
     * Same shape as recordLog, but it writes only to t_releaselog and never copies to t_weblog.
     */
    public void releaseLog(String strTID, String strOPTMode, String strOPTType, String strOPTInfo, User user) {

        String strSQL = "";
        String strOPTIP = user.get("Ip");
        String strOPTUserID = user.get("UserID");
        String strOPTUserName = user.get("UserName");

        String strKeyID = MyUtil.getUUID();
        String strOPTTime = MyUtil.getDateTime();

        strSQL = "insert into t_releaselog(KeyID,TID,OPTMode,OPTType,OPTInfo,OPTTime,OPTIP,OPTUserID,OPTUserName,DoFlag)values(?,?,?,?,?,?,?,?,?,?)";
        Db.update(strSQL, new Object[]{strKeyID,strTID,strOPTMode,strOPTType,strOPTInfo,strOPTTime,strOPTIP,strOPTUserID,strOPTUserName,"成功"});

    }

}
