/*
 * Builds the JSON that a role-permission screen needs: for menus, sites, columns or organisations,
 * each public method returns the entries the session user may assign plus the permission ids
 * already granted to the given role. Every method reads the "User" object from the session and
 * asks hasRootRole whether that user holds the fixed top role. It then reads either the full table
 * or only the rows reachable through the user's own roles. The result map is serialized with
 * JsonKit, and its "flag" value of "1" or "2" tells the caller which of the two branches produced
 * it.
 */
package com.soltevan.platform.service;

import com.soltevan.platform.model.User;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class PermService {

	
	
	
	/**
	 * Returns menu entries ordered by SortID with the role's granted menu or function ids; the
	 * session must hold a "User" object, or reading its key throws a NullPointerException.
	 */
	public  String getMenu(String roleid,HttpSession session){
		Map mapdata = new HashMap();
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		if(hasRootRole(strKeyID)){
			List<Record> listMenu = Db.find("select keyid,menuname,parentid from t_menu order by SortID asc");
			// The subquery on t_role means a roleid with no row in t_role yields an empty Perm
			// list, even when t_role_perm holds rows for it.
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where (permtype = 'menu' or permtype = 'function' ) and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Menu", listMenu);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "1");
		}else{
			// A non-root user gets only menus that a 'menu' permission of one of their own roles
			// points to, so the list is limited to menus reachable through their roles.
			List<Record> listMenu = Db.find("select keyid,menuname,parentid from t_menu where keyid in (select distinct permid from t_role_perm where permtype = 'menu' and roleid in (select roleid from t_user_role where userkeyid = ?) )  order by SortID asc",new Object[]{user.getStr("KeyID")});
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where (permtype = 'menu' or permtype = 'function' ) and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Menu", listMenu);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "2");
		}	
		return JsonKit.toJson(mapdata);
	}
	
	/**
	 * Same two-branch pattern for sites, where permission ids are matched against siteid instead
	 * of keyid.
	 */
	public  String getSite(String roleid,HttpSession session){
		Map mapdata = new HashMap();
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		if(hasRootRole(strKeyID)){
			List<Record> listSite = Db.find("select siteid,sitename,parentid from t_site   order by sortid asc");
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where permtype = 'site' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Site", listSite);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "1");
		} else {
			// Besides sites granted to the user's roles, sites whose InsertUserid equals the
			// user's UserID are included, so a site the user created appears without any
			// permission row.
			List<Record> listSite = Db.find("select siteid,sitename,parentid from t_site where siteid in (select distinct permid from t_role_perm where permtype = 'site' and roleid in (select roleid from t_user_role where userkeyid = ?) ) or InsertUserid=?  order by sortid asc",new Object[]{user.getStr("KeyID"),user.getStr("UserID")});
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where permtype = 'site' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Site", listSite);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "2");
		}
		return JsonKit.toJson(mapdata);
	}
	
	/**
	 * Lists columns across all sites; Perm rows carry siteid as well as permid because a column is
	 * identified by its id together with its site.
	 */
	public  String getColumn(String roleid,HttpSession session){
		Map mapdata = new HashMap();
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		if(hasRootRole(strKeyID)){
			List<Record> listColumn = Db.find("select columnid,columnname,parentid, siteid from t_column order by sortid asc");
			List<Record> listPerm = Db.find("select distinct permid,siteid from t_role_perm where permtype = 'column' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Column", listColumn);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "1");
		} else {
			// A column counts only when a 'column' permission of one of the user's roles names
			// both its columnid and its siteid; columns whose userid matches the user are added
			// regardless of permissions.
			List<Record> listColumn = Db.find("select columnid,columnname,parentid, siteid from t_column  where columnid in ( select t_role_perm.permid from t_role_perm,t_column where t_column.columnid = t_role_perm.permid  and    t_column.siteid = t_role_perm.siteid and t_role_perm.permtype = 'column' and t_role_perm.roleid in  (select roleid from t_user_role where userkeyid = ?)) or  userid=? order by sortid asc",new Object[]{user.getStr("KeyID"),user.getStr("UserID")});
			List<Record> listPerm = Db.find("select distinct permid,siteid from t_role_perm where permtype = 'column' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Column", listColumn);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "2");
		}
		return JsonKit.toJson(mapdata);
	}
	
	/**
	 * Overload that narrows both the column list and the permission list, in both branches, to the
	 * single site siteID.
	 */
	public  String getColumn(String roleid, String siteID, HttpSession session){
		Map mapdata = new HashMap();
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		if(hasRootRole(strKeyID)){
			List<Record> listColumn = Db.find("select columnid,columnname,parentid, siteid from t_column where siteid=? order by sortid asc",new Object[]{siteID});
			List<Record> listPerm = Db.find("select distinct permid,siteid from t_role_perm where permtype = 'column' and roleid in (select keyid from t_role where keyid = ?) and siteid=?",new Object[]{roleid,siteID});
			mapdata.put("Column", listColumn);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "1");
		} else {
			// Both alternatives of the or carry the site condition, so columns the user owns on
			// other sites stay out.
			List<Record> listColumn = Db.find("select columnid,columnname,parentid, siteid from t_column  where columnid in ( select t_role_perm.permid from t_role_perm,t_column where t_column.columnid = t_role_perm.permid  and    t_column.siteid = t_role_perm.siteid and t_role_perm.permtype = 'column' and t_role_perm.roleid in  (select roleid from t_user_role where userkeyid = ?) and t_column.siteid=?) or  (userid=? and siteid=?) order by sortid asc",new Object[]{user.getStr("KeyID"),siteID,user.getStr("UserID"),siteID});
			List<Record> listPerm = Db.find("select distinct permid,siteid from t_role_perm where permtype = 'column' and roleid in (select keyid from t_role where keyid = ?) and siteid=?",new Object[]{roleid,siteID});
			mapdata.put("Column", listColumn);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "2");
		}
		return JsonKit.toJson(mapdata);
	}
	
	/**
	 * Organisations are returned unordered, and permission ids here are matched against orgid
	 * rather than keyid.
	 */
	public  String getOrg(String roleid,HttpSession session){
		Map mapdata = new HashMap();
		User user =(User)session.getAttribute("User");
		String strKeyID =user.get("keyid");
		if(hasRootRole(strKeyID)){
			List<Record> listOrg = Db.find("select keyid,orgid,orgname,parentid from t_org");
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where permtype = 'org' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Org", listOrg);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "1");
		} else {
			List<Record> listOrg = Db.find("select keyid,orgid,orgname,parentid from t_org where orgid in (select distinct permid from t_role_perm where permtype = 'org' and roleid in (select roleid from t_user_role where userkeyid = ?) )",new Object[]{user.getStr("KeyID")});
			List<Record> listPerm = Db.find("select distinct permid from t_role_perm where permtype = 'org' and roleid in (select keyid from t_role where keyid = ?)",new Object[]{roleid});
			mapdata.put("Org", listOrg);
			mapdata.put("Perm", listPerm);
			mapdata.put("flag", "2");
		}
		return JsonKit.toJson(mapdata);
	}
	
	// true when the user holds the built-in role that may see every entry
	private boolean hasRootRole(String strKeyID){
		boolean bool = false;
		// Walks all role rows of the user and stops at the first whose roleid equals the fixed id;
		// a user with no role rows, or only blank ids, gets false.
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
}
