/*
 * Sets up a logged-in user's session and provides login helpers. The request-level entry point is
 * init: it authenticates through Shiro, records the user's login ID and client IP in two shared
 * maps, then fills the session with the user's org data, permitted menu tree and permitted orgs.
 * initApp runs every LoginInterface implementation found on the classpath. The remaining methods
 * read single-row system settings, build a job-ID list, and encode passwords according to a
 * property.
 */
package com.soltevan.platform.service;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.login.LoginInterface;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DESUtil;
import com.jfinal.kit.HashKit;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.reflections.Reflections;

public class LoginService {
	
	
	
	private static Logger logger = Logger.getLogger(LoginService.class);
	/**
	 * Shared across all sessions: login ID to IP here, and the reverse in loginUserIP. Both are
	 * synchronized maps; a later login by the same ID, or from the same IP, overwrites the earlier
	 * entry.
	 */
	public static final Map loginUserID = Collections.synchronizedMap(new HashMap());
	public static final Map loginUserIP = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Tries the proxy headers in order, x-forwarded-for, then Proxy-Client-IP, then
	 * WL-Proxy-Client-IP. It falls back to the socket address only when each header is null, empty
	 * or "unknown". A forwarded header can hold several comma-separated addresses, and it is
	 * returned as is.
	 */
	public String getIpAddr(HttpServletRequest request) {
	       String ip = request.getHeader("x-forwarded-for");     
	       if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {     
	           ip = request.getHeader("Proxy-Client-IP");     
	       }     
	       if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {     
	           ip = request.getHeader("WL-Proxy-Client-IP");     
	       }     
	       if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {     
	           ip = request.getRemoteAddr();     
	       }     
	       return ip;     
	}
	
	public  HttpSession init(HttpServletRequest req, String strLoginID) throws NullPointerException {
		logger.info("开始初始化用户信息:" + strLoginID);
		HttpSession session = req.getSession();
		// If no row matches, user is null and the next getStr call throws NullPointerException
		// before any session state is written.
		User user = User.dao.findFirst("select * from t_user where userid=?", strLoginID);
		
		Subject subject = SecurityUtils.getSubject();
        // 在调用了login方法后,SecurityManager会收到AuthenticationToken,并将其发送给已配置的Realm执行必须的认证检查
        // 每个Realm都能在必要时对提交的AuthenticationTokens作出反应
		UsernamePasswordToken token = new UsernamePasswordToken(strLoginID, user.getStr("userpwd"));
        // Shiro throws an AuthenticationException here on failure, which stops init before the
        // login maps or session are touched.
        subject.login(token);
        System.out.println("认证结果：" + subject.isAuthenticated());

        String strLoginIP = this.getIpAddr(req);
        
        // 封装登录用户ip  
		String lastLoginIP = user.getStr("LoginIP");  
        loginUserID.put(strLoginID, strLoginIP);
        loginUserIP.put(strLoginIP, strLoginID);
		
		// Org fields are copied onto the user record so later code reads them from the single
		// "User" session attribute.
		Org org = Org.dao.findFirst("select orgname,parentid,treelevel from t_org where orgid=?", user.getStr("orgid"));
		user.put("OrgName", org.getStr("orgname"));
		user.put("OrgParentID", org.getStr("parentid"));
		user.put("OrgTreeLevel", org.getNumber("treelevel"));
		user.put("Ip", strLoginIP);
		
		String strKeyID = user.getStr("keyid");
		
		String sqlMenu = "select * from t_menu where SType='menu'  and   keyid in (select permid from t_role_perm rp where rp.roleid in (select roleid from t_user_role ur where ur.userkeyid = ?)) order by sortid asc";
		List<Record> recMenu = Db.find(sqlMenu, strKeyID);
		// add ctx path for menu url 
		String ctx = MyUtil.getCTX();
		// Relative menu URLs get the context path prepended, so "/sys/menu" becomes ctx +
		// "/sys/menu"; blank URLs and those starting with "http" are left unchanged.
		for(int i=0; i<recMenu.size(); i++){
			Record menu = recMenu.get(i);
			String menuUrl = menu.getStr("menuurl");
			if(StrKit.notBlank(menuUrl) && !menuUrl.startsWith("http")){
				menu.set("menuurl", (ctx+menuUrl));
			}
		}
		recMenu = MyUtil.makeRecordTree(recMenu);
		session.setAttribute("perm_menu", recMenu);
		
		String sqlOrg = "select * from t_org where orgid in (select permid from t_role_perm rp where rp.roleid in (select roleid from t_user_role ur where ur.userkeyid = ?))";
		List<Record> recOrg = Db.find(sqlOrg, strKeyID);
		session.setAttribute("perm_org", recOrg);
		String strUserOrgIDS ="";
		// Joins OrgIDs into a comma list: A and B give "A,B," and the trim below turns that into
		// "A,B". No orgs leave an empty string.
		for(int i=0; i<recOrg.size(); i++){
			String strUserOrgID = recOrg.get(i).getStr("OrgID");
			strUserOrgIDS = strUserOrgIDS + strUserOrgID + ",";
		}
		if(strUserOrgIDS.length()>1){
			strUserOrgIDS = strUserOrgIDS.substring(0, strUserOrgIDS.length()-1);
		}
		user.put("UserOrgIDS", strUserOrgIDS);
		session.setAttribute("User", user);
		logger.info("结束初始化用户信息:" + strLoginID);
		return session;
	}
	
	
	/**
	 * Every LoginInterface subtype under com.soltevan needs a public no-arg constructor. A failure
	 * in one is printed and the loop moves on to the rest, and the code sets no order among them.
	 */
	public void initApp(HttpServletRequest req) {
		Reflections reflections = new Reflections("com.soltevan");
		Set<Class<? extends LoginInterface>> set = reflections.getSubTypesOf(LoginInterface.class);
		for (Class c : set) {
			try {
				LoginInterface login = (LoginInterface) c.newInstance();
				login.init(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getSystemTitle(){
		 return Db.queryStr("SELECT SystemTitle from t_systemtitle WHERE KeyID='1' ");
	}
	/**
	 * Builds a quoted list for SQL IN clauses: jobs J1 and J2 give "'J1','J2'". An empty string is
	 * returned when the user has no job rows.
	 */
	public String getJobID(String strUserKeyID){
		StringBuffer sb = new StringBuffer();
        String strSQL = "select JobID from t_job_user where UserID=? ";
        List<Record> list = Db.find(strSQL, strUserKeyID);
        if (list.size() == 0) {
            return "";
        }
        for (Record re : list) {
            sb.append("'"+re.getStr("JobID").toString()+"',");
        }
        String strReturnValue = sb.toString();
        if(strReturnValue.length()>2){
        	strReturnValue = strReturnValue.substring(0, strReturnValue.length()-1);
        }
        return strReturnValue;
   }
	
	public String getSystemType(){
		 return Db.queryStr("SELECT SystemType from t_systemtitle WHERE KeyID='1' ");
	}
	
	 /*密码加密算法*/
    public static String encryptPassword(String source) {
    	String target = "";
    	String encryptPassword = PropKit.use("myconfig.properties").get("encryptPassword");
    	// The property is re-read on every call, and a missing key makes the switch on null throw
    	// NullPointerException. Any value other than md5, des or false yields an empty string.
    	switch (encryptPassword) {
    	case "md5":
    		target = HashKit.md5(source);
			break;
		case "des":
			target = DESUtil.encrypt(source);
			break;
		case "false":
			target = source;
			break;
		default:
			break;
		}
		return target;
    }
    public static String decryptPassword(String source) {
    	String target = "";
		return target;
    }
    
    
}
