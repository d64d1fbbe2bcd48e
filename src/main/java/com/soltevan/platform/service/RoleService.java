/*
 * Serves the role administration screens: listing roles for a jqGrid table, adding, editing and
 * soft-deleting them, and linking users to a role. getOrgAndPerson and getByPage call hasRootRole
 * on the session user to decide whether all rows or only the user's own scope are shown.
 * saveOrUpdate writes an operation log entry only after a successful change. saveUserRole
 * announces every link change through a UserRoleEvent published on the Spring application context.
 */
package com.soltevan.platform.service;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.event.UserRoleEvent;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.Role;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.JQGridUtil;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RoleService {
	
	/**
	 * Returns one level of the org tree under strId together with users, each carrying a chk value
	 * of 'true' or 'false' for whether they already hold roleid.
	 */
	public Map<String, Object> getOrgAndPerson(String roleid,String strId,HttpSession session){
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		
		Map<String,Object> map = new HashMap<>();
		// An empty id stands for the tree root, which is stored as parent "0".
		if("".equals(strId)){strId = "0";}
		if(hasRootRole(strKeyID)){
			List<Record> listOrg = Db.find("select keyid,orgid,orgname,parentid from t_org  WHERE PARENTID=?   order by orgid",new Object[]{strId});
			// In this branch users are those whose orgid equals strId itself, while child orgs
			// come from PARENTID=strId.
			List<Record> listUser = Db.find("select tu.keyid,TU.username,tu.orgid, case(select count(keyid) from t_user_role where userkeyid = tu.keyid and roleid = ?) when 0 then 'false' else 'true' end as chk from t_user tu  WHERE tu.ORGID  IN  (SELECT orgid FROM  t_org  WHERE orgid=? )",new Object[]{roleid,strId});
			map.put("Org", listOrg);
			for(int i=0;i<listUser.size();i++){
				// Sets each user's orgid to strId so the client can attach the user under the
				// requested node.
				listUser.get(i).set("orgid", strId);
			}
			map.put("User", listUser);
			map.put("flag", "1");
		}else{
			String strUserOrgIDS =user.get("UserOrgIDS");
			// An empty UserOrgIDS leaves the map without Org, User or flag entries.
			if(strUserOrgIDS.length()>0){
				// Turns the comma list into quoted SQL literals: a,b becomes 'a','b'.
				strUserOrgIDS = strUserOrgIDS.replace(",", "','");
				strUserOrgIDS = "'"+strUserOrgIDS +"'";
				List<Record> listOrg = Db.find("select * from t_org where orgid in ("+strUserOrgIDS+") and PARENTID=?  ORDER BY ORGID",new Object[]{strId});
				// Here users come from orgs that appear in the user's org list and whose parent is
				// strId.
				List<Record> listUser = Db.find("select tu.*, case ( select count(keyid) from t_user_role where userkeyid = tu.keyid and roleid = ?) when 0 then 'false' else 'true' end as chk from t_user tu  where tu.orgid in ("+strUserOrgIDS+") and tu.ORGID  IN  (SELECT orgid FROM  t_org  WHERE PARENTID=? )",new Object[]{roleid,strId});
				map.put("Org", listOrg);
				map.put("User", listUser);
				map.put("flag", "2");
			}
		}
		return map;				
	}
	
	/**
	 * Collects each permission row of the role joined to its menu, adding t_menu.menuid; rows
	 * whose permid has no matching menu keyid are dropped by the inner join.
	 */
	public Set<Record> getMenuPermSet(String roleID){
		List<Record> list = Db.find("select t_role_perm.*,t_menu.menuid from t_role_perm inner join t_menu on t_menu.keyid=t_role_perm.permid where roleid=?",new Object[]{roleID});
		 Set<Record> set= new HashSet<Record>();
		 set.addAll(list);
		return set;
	}
	
	// true when the user holds the built-in role that may see every entry
	private boolean hasRootRole(String strKeyID){
		boolean bool = false;
		// Same check as in PermService: loops the user's role rows and stops at the first that
		// matches the fixed id.
		List<Record> listR=Db.find("select roleid from t_user_role where userkeyid = ?",new Object[]{strKeyID});
		for (Record re : listR) {
			String strRoleID = re.getStr("roleid");
			if (StrKit.notBlank(strRoleID) && strRoleID.compareTo("a6e15a92b31848a185ffd3ccbcc0e53e") == 0) {
				bool = true;
				break;
			}
		}
		return bool;
	}
	
	/**
	 * Inserts a fresh link with a new UUID when checked, otherwise deletes every link between the
	 * user and the role; returns true only when at least one row changed.
	 */
	public boolean saveUserRole(String roleid, String adduserkeyid, String userid, boolean checked){
		String datetime=DateUtils.getDateTime();
		int n = 0;
		if (checked) {
			String sql = "insert into t_user_role(keyid,roleid,userkeyid,updateuserid,updatetime) values(?,?,?,?,?)";
			n = Db.update(sql, new Object[] { MyUtil.getUUID(),roleid, adduserkeyid, userid, datetime });
		}else{
			n = Db.update("delete from t_user_role where userkeyid=? and roleid = ?", new Object[] { adduserkeyid, roleid });
		}
		// The event is published before the row count is checked, so listeners are notified of
		// changes that touched no rows too.
		SpringContextUtil.getApplicationContext().publishEvent(new UserRoleEvent(roleid));
		if(n>0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Reads jqGrid paging parameters; rows and page must be numeric, or parseInt throws
	 * NumberFormatException.
	 */
	public Map<String, Object> getByPage(HttpServletRequest request,HttpSession session) throws Exception{
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		String strUserID =user.get("userid");
		String roleW = "";
		if(!hasRootRole(strKeyID)){
			// Non-root users see only roles whose insertuserid is their own userid.
			roleW = " and insertuserid = '"+strUserID+"' ";
		} 
		String _search = request.getParameter("_search");
		String strFilters = request.getParameter("filters");
		String strSidx = request.getParameter("sidx");
		String strSord = request.getParameter("sord");
		int iRows = Integer.parseInt(request.getParameter("rows"));
		int iPage = Integer.parseInt(request.getParameter("page"));
		Map<String, Object> map = new HashMap<>();
		String strWhere = "";
		String strOrderby = "";
		List<Object> paras = new ArrayList<Object>();
		if(StrKit.notBlank(_search) && _search.equals("true")){
			// json2sql returns the where fragment and appends its bound values to paras, which
			// reach paginate in the same order.
			strWhere = JQGridUtil.json2sql(strFilters, paras);	
		}
		// only a plain column name and asc/desc may reach the order by clause
		if(StrKit.notBlank(strSidx) && strSidx.matches("\\w+")){
			strOrderby = " order by "+strSidx+" "+("desc".equalsIgnoreCase(strSord)?"desc":"asc");
		}
		
		// Only rows with isornot '0' are listed, which hides roles soft-deleted by saveOrUpdate.
		Page<Record> list=Db.paginate(iPage,iRows,"select *", " from t_role where isornot='0' "+roleW+strWhere+strOrderby, paras.toArray());
		// Page count rounds up: 23 records at 10 rows give 2 plus 1, so 3; rows must be non-zero
		// since it is a divisor here.
		int total = (list.getTotalRow() / iRows)+((list.getTotalRow() % iRows == 0)?0:1);   
		map.put("rows", list.getList());
		map.put("total", total);
		map.put("page", iPage);
		map.put("records", list.getTotalRow());
		return map;
	}
	
	/**
	 * Starts from flag false and sets the failure message before each write, so any failed write
	 * keeps that message; an unknown oper returns flag false with no message.
	 */
	public String saveOrUpdate(String oper, User user, Role roleMode,HttpServletRequest req){
		JSONObject json = new JSONObject();
		json.put("flag", false);
		switch (oper) {
		case "add":
			// A new role gets a generated keyid, insert and update stamps and the creator's
			// userid, which getByPage later uses to scope non-root users.
			roleMode.set("keyid", KeyGeneratorUtil.getUUID());
			roleMode.set("inserttime", DateUtils.getDateTime());
			roleMode.set("insertuserid", user.getStr("userid"));
			roleMode.set("insertusername", user.getStr("username"));
			roleMode.set("updatetime", DateUtils.getDateTime());
			roleMode.set("updateuserid", user.getStr("userid"));
			json.put("message", "添加失败，请联系管理员");
			if(roleMode.save()){
				json.put("flag", true);
				json.put("message", "添加成功");
			String strTID = roleMode.getStr("rolename");
			String strOPTMode ="角色管理";
			String strOPTType ="增加";
			String strOPTInfo = "增加角色，角色名称为："+roleMode.getStr("rolename");
			Log.dao.recordLog(strTID, strOPTMode, strOPTType,strOPTInfo, user);
		};break;
		case "edit":
			roleMode.set("updatetime", DateUtils.getDateTime());
			roleMode.set("updateuserid", user.getStr("userid"));
			json.put("message", "保存失败，请联系管理员");
			if(roleMode.update()){
				json.put("flag", true);
				json.put("message", "保存成功");
				String strTID = roleMode.getStr("rolename");
				String strOPTMode ="角色管理";
				String strOPTType ="修改";
				String strOPTInfo = "修改角色，角色名称为："+roleMode.getStr("rolename");
				Log.dao.recordLog(strTID, strOPTMode, strOPTType,strOPTInfo, user);
			};break;
		case "del":
			json.put("message", "删除失败，请联系管理员");
			String strKeyID = req.getParameter("keyid");
			// A missing keyid ends the delete with the failure message already set and nothing
			// written.
			if(StrKit.isBlank(strKeyID)){
				break;
			}
			// Deleting is soft: the row stays in t_role, marked with isornot '1'.
			int flagN=Db.update("update t_role set updatetime=?, isornot='1' where keyid=?", new Object[]{DateUtils.getDateTime(),strKeyID});
			if(flagN>0){
				json.put("flag", true);
				json.put("message", "删除成功");
				String strTID = strKeyID;
				String strOPTMode ="角色管理";
				String strOPTType ="删除";
				String strOPTInfo = "删除角色，角色编号为："+strKeyID;
				Log.dao.recordLog(strTID, strOPTMode, strOPTType,strOPTInfo, user);
			}
			break;
		default:
			break;
		}
		return json.toString();
	}
}
