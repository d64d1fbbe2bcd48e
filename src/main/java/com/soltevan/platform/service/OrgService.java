/*
 * Handles maintenance of the t_org hierarchy, where parentid "0" marks a root and treepath stores
 * the ancestor chain, such as "/0/A/B/". saveOrUpdate adds, edits or deletes an org and logs each
 * successful change. It refuses to delete an org that still has children, and for add and edit it
 * recomputes treepath and treelevel through the local recursive generateTreePath. The remaining
 * methods read single values by ID and build option strings for selection lists from the ordered
 * paths.
 */
package com.soltevan.platform.service;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.jfinal.aop.Before;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.jfinal.plugin.activerecord.tx.Tx;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Service
 * <p>Title: OrgService</p>
 */
public class OrgService {
	/**
	 * 根据机构ID查询机构
	 * 
	 * @param orgId
	 * @return
	 */
	public Org getOrgById(String orgId) {
		return Org.dao.findById(orgId);
	}

	/**
	 * 按照树形结构获取机构信息
	 * 
	 * @param strOrgID
	 * @return
	 */
	public List getJsonTree(String strOrgID) {
		// isleaf is the string 'true' or 'false', computed by counting rows whose parentid equals
		// this row's orgid.
		List<Record> recList = Db.find(
				"SELECT t1.*,case (SELECT  count(keyid)  FROM t_org WHERE parentid=t1.orgid) when 0 then 'true' else 'false' END as isleaf FROM t_org t1 where  t1.parentid=? order by sortid",
				strOrgID);
		// Callers get null rather than an empty list when the org has no children.
		if (recList.isEmpty()) {
			return null;
		} else {
			return recList;
		}
	}

	/**
	 * 保存或修改机构信息
	 * 
	 * @param oper
	 * @param user
	 * @param orgMode
	 * @param req
	 * @param strDelOrgID
	 * @return
	 */
	@Before(Tx.class)
	public String saveOrUpdate(String oper, User user, Org orgMode,
			HttpServletRequest req, String strDelOrgID) {
		String strNewKeyID = KeyGeneratorUtil.getUUID();
		// Looked up before the switch so the delete log can report the KeyID of a row that is
		// about to be removed.
		String strKeyID = Db
				.queryStr("select KeyID  from  t_org  where orgid=?",
						strDelOrgID);
		JSONObject json = new JSONObject();
		json.put("flag", false);
		switch (oper) {
		case "add":// 插入
			orgMode.set("keyid", strNewKeyID);
			String keyid = orgMode.getStr("parentid");
			// A blank parent makes the new org a root, which generateTreePath recognizes by
			// parentid "0".
			if (StrKit.isBlank(keyid)) {
				orgMode.set("parentid", "0");
			} else {
				orgMode.set("parentid", keyid);
			}
			orgMode.set("inserttime", DateUtils.getDateTime());
			orgMode.set("insertuserid", user.getStr("userid"));
			orgMode.set("insertusername", user.getStr("username"));
			orgMode.set("updatetime", DateUtils.getDateTime());
			orgMode.set("updateuserid", user.getStr("userid"));

			json.put("message", "添加失败，请联系管理员");
			if (orgMode.save()) {
				json.put("flag", true);
				json.put("message", "添加成功");
				String strTID = orgMode.getStr("orgname");
				String strOPTMode = "机构管理";
				String strOPTType = "增加";
				String strOPTInfo = "增加机构，机构名称为："
						+ orgMode.getStr("orgname");
				Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo,
						user);
			}
			break;
		case "edit":
			orgMode.set("updatetime", DateUtils.getDateTime());
			orgMode.set("updateuserid", user.getStr("userid"));
			// The KeyID is looked up by orgid and set on the model, so the update targets the
			// existing row even when the submitted model lacks it.
			strKeyID = Db.queryStr("select KeyID  from  t_org  where orgid=?",
					orgMode.getStr("orgid"));
			orgMode.set("keyid", strKeyID);
			json.put("message", "保存失败，请联系管理员");
			if (orgMode.update()) {
				json.put("flag", true);
				json.put("message", "修改成功");
				String strTID = orgMode.getStr("orgname");
				String strOPTMode = "机构管理";
				String strOPTType = "修改";
				String strOPTInfo = "修改机构，机构名称为："
						+ orgMode.getStr("orgname");
				Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo,
						user);
			}
			break;
		case "del":
			json.put("flag", false);
			json.put("message", "删除失败，请联系管理员");
			if (StrKit.isBlank(strDelOrgID)) {
				break;
			}
			// Deletion stops if any row names this org as its parent, which prevents orphaned
			// subtrees.
			if (this.getLowerByOrgID(strDelOrgID)) {
				json.put("flag", false);
				json.put("message", "该机构下面有下级机构，请先删除下级机构！");
				break;
			}
			int n1 = Db
					.update("delete from  t_user   where orgid =? ", strDelOrgID);
			int n2 = Db.update("delete from  t_org  where orgid=?", strDelOrgID);
			// n1 may be zero because an org can have no users; only a removed org row counts as
			// success.
			if (n1 >= 0 && n2 > 0) {
				json.put("flag", true);
				json.put("message", "删除成功");
				String strTID = strKeyID;
				String strOPTMode = "机构管理";
				String strOPTType = "删除";
				String strOPTInfo = "删除机构，机构编号为：" + strKeyID;
				Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo,
						user);
			}
			break;
		}
		if (!oper.equals("del")) {
			orgMode.set("treepath",
					generateTreePath("t_org", orgMode.getStr("orgid")));
			orgMode.set("treelevel", orgMode.getStr("treePath").split("/").length - 2);
			orgMode.update();
		}
		return json.toString();
	}

	/**
	 * 根据机构ID查询机构父ID
	 * 
	 * @param orgid
	 * @return
	 */
	public String getOrgParentID(String orgid) {
		String strSQL = "select parentid from t_org where orgid = ?";
		Org org = Org.dao.findFirst(strSQL, orgid);
		if (org == null) {
			return "";
		} else {
			return org.getStr("parentid");
		}
	}

	public String getOrgID(String keyid) {
		String strSQL = "select orgid from t_org where keyid = ?";
		Org org = Org.dao.findFirst(strSQL, keyid);
		if (org == null) {
			return "";
		} else {
			return org.getStr("orgid");
		}
	}

	/**
	 * 根据机构ID判断是否有下级机构
	 * 
	 * @param strOrgID
	 * @return
	 */
	public boolean getLowerByOrgID(String strOrgID) {
		String strSQL = "select orgid from t_org where parentid = ?";
		Org org = Org.dao.findFirst(strSQL, strOrgID);
		if (org == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 根据机构keyid查询所属下级机构关键字
	 * 
	 * @param orgid
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getOrgKeyIDs(String orgid) {
		// Prefix-matches treepath, so the result holds the org found by keyid together with all
		// its descendants, quoted as "'A','B'". An empty string is returned when the keyid is not
		// found.
		StringBuffer sb = new StringBuffer();
		String strSQL = "select treepath from t_org where keyid = ?";
		Org org = Org.dao.findFirst(strSQL, orgid);
		if (org == null) {
			return "";
		} else {
			strSQL = "select orgid from t_org where treepath like ? ";
			List<Record> recList = Db.find(strSQL, org.getStr("treepath")
					+ "%");
			if (recList.isEmpty()) {
				return "";
			} else {
				for (Record rec : recList) {
					sb.append("'").append(rec.getStr("orgid")).append("',");
				}
				return sb.delete(sb.length() - 1, sb.length()).toString();
			}
		}
	}

	/**
	 * Walks up by orgid until parentid is "0". For A (root) and child B, B gives "/0/A/" + "B/" =
	 * "/0/A/B/". A missing row returns "", so a broken chain yields a path without the leading
	 * "/0/".
	 */
	public static String generateTreePath(String tableName, String idValue) {
		String treePath = "";
		String parentID = "";
		Record record = Db.findById(tableName, "orgid", idValue);
		if (record != null) {
			parentID = record.getStr("ParentID");
			if (parentID.equals("0")) {
				treePath = "/" + parentID + "/" + idValue + "/";
			} else {
				treePath = generateTreePath(tableName, parentID) + idValue + "/";
			}
		}
		return treePath;
	}

	/**
	 * "/0/A/B/" splits into "", "0", "A", "B", giving a length of 4 and a level of 2. A root such
	 * as "/0/A/" gets level 1.
	 */
	public static int generateTreeLevel(String treePath) {
		return treePath.split("/").length - 2;
	}

	public void initTreePath() {
		List<Org> orgs = Org.dao.findAll();
		for (int i = 0; i < orgs.size(); i++) {
			Org org = orgs.get(i);
			org.set("treePath",
					generateTreePath("t_org", org.getStr("orgid")));
			org.set("TREELEVEL", org.getStr("treePath").split("/").length - 2);
			org.update();
		}
	}

	public String getOrgOption() {
		// Ordering by treepath places each org right after its ancestors, which the tree-option
		// builder relies on for nesting.
		List<Org> orgs = Org.dao
				.find("select orgid,orgname,treepath from t_org ORDER BY Treepath");
		return MyUtil.getTreeOption(orgs, "orgid", "orgname");

	}

	public String getOrgHtmlOption() {
		List<Org> orgs = Org.dao
				.find("select orgid,orgname,treepath from t_org ORDER BY Treepath");
		return MyUtil.getHtmlTreeOption(orgs, "orgid", "orgname");

	}

	/**
	 * Builds "id:label" pairs joined by ";" depth-first, with labels carrying the full name path.
	 * At root, org a (A) with child b (B) gives ":请选择;a:/A;b:/A/B". The treepath filter leaves out
	 * thisOrgID and its descendants, so an org cannot be offered as its own ancestor.
	 */
	public String getParentOrgOption(String parentStr, String parentID,
			String thisOrgID) {
		List<Org> orgs = Org
				.dao.find(
						"select orgid,orgname from t_org where parentid=? and treepath not like ? ORDER BY TreeLevel,SortID",
						parentID, "%/" + thisOrgID + "/%");
		StringBuffer sb = new StringBuffer();
		if (parentID.equals("0")) {
			sb.append(":请选择");
		}
		for (int j = 0; j < orgs.size(); j++) {
			sb.append(";" + orgs.get(j).getStr("orgid") + ":" + parentStr + "/"
					+ orgs.get(j).getStr("orgname"));
			sb.append(getParentOrgOption(parentStr + "/"
					+ orgs.get(j).getStr("orgname"), orgs.get(j)
					.getStr("orgid"), thisOrgID));
		}
		return sb.toString();
	}
}
