/*
 * Reads and edits split dictionary tables, each holding a tree of rows linked by TID and ParentID,
 * plus the catalogue table t_dictionary that lists them. Table names come from requests and are
 * concatenated into SQL, so saveOrUpdate, the tree and list queries and the value and option
 * builders check them with isSafeTableName first. An insert fills TreePath and TreeLevel only
 * after the row exists, because generateTreePath reads the row back by TID, and a delete then
 * relies on TreePath to remove whole subtrees.
 */
package com.soltevan.platform.splitdic;

import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.web.util.HtmlUtils;

public class DicService {

	Logger logger = Logger.getLogger(DicService.class);

	// 表名会直接拼入SQL，只允许字母、数字和下划线
	private static boolean isSafeTableName(String tableName) {
		// Requires a non-null name of one or more ASCII letters, digits or underscores: "dic_sex"
		// passes, while "dic sex", "" and null fail.
		return tableName != null && tableName.matches("[A-Za-z0-9_]+");
	}

	public String getDicJsonTree() {
		String strSQL = "select tid,tname as name,parentid from t_dictionary   order by sortid asc";
		List<Record> recList = Db.find(strSQL);
		if (recList.isEmpty()) {
			// Returns an empty string rather than "[]" when the catalogue has no rows.
			return "";
		} else {
			return JsonKit.toJson(recList);
		}

	}

	/**
	 * Returns a JSON object string with flag and message. An unknown oper or a rejected table name
	 * leaves the object empty, giving "{}". oper must not be null, because switching on a null
	 * String throws NullPointerException.
	 */
	public String saveOrUpdate(String oper, User usersession,
			HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String strTableName = "";
		String strKeyID = "";
		String strTID = "";
		String strTName = "";
		String strTURL = "";
		String strIsLeaf = "";
		String strSortID = "";
		String strParentID = "";
		String strTreePath = "";
		int iTreeLevel = 0;
		String strUserID = "";
		String strUserName = "";
		String strRecordTime = "";

		switch (oper) {
		case "add":
			strKeyID = KeyGeneratorUtil.getUUID();
			strTableName = request.getParameter("dic.tablename");
			if (!isSafeTableName(strTableName)) {
				break;
			}
			strTID = request.getParameter("dic.tid");
			strTName = request.getParameter("dic.tname");
			strTURL = request.getParameter("dic.turl");
			strIsLeaf = request.getParameter("dic.isleaf");
			strSortID = request.getParameter("dic.sortid");
			strParentID = request.getParameter("dic.parentid");
			// A missing or empty parent, or the literal text "null", makes the row top-level under
			// root "0".
			if (strParentID == null || strParentID.compareTo("") == 0
					|| strParentID.compareTo("null") == 0) {
				strParentID = "0";
			}
			// usersession must be non-null here, since its userid and username are stamped on the
			// new row.
			strUserID = usersession.getStr("userid");
			strUserName = usersession.getStr("username");
			strRecordTime = DateUtils.getDateTime();
			// TID must be unique within the table, so a duplicate is reported and nothing is
			// inserted.
			if (checkTID(strTableName, strTID)) {
				json.put("flag", false);
				json.put("message", "字典编号已经存在，请重新输入！");
			} else {
				int n = Db.update(
						"insert into " + strTableName
								+ "(keyid,tid,tname,turl,isleaf,sortid,"
								+ "parentid,userid,username,recordtime) values (?,?,?,?,?,?,?,?,?,?)",
						strKeyID, strTID, strTName, strTURL, strIsLeaf,
						strSortID, strParentID, strUserID, strUserName,
						strRecordTime);
				if (n > 0) {
					// Level is the segment count minus the leading empty piece and the root.
					// "/0/A1/" splits into ["", "0", "A1"], giving 3 - 2 = 1, and "/0/A1/B2/"
					// gives 2.
					strTreePath = generateTreePath(strTableName, strTID);
					iTreeLevel = strTreePath.split("/").length - 2;
					Db.update("update  " + strTableName
							+ " set TreePath=?,TreeLevel=? where KeyID=?",
							strTreePath, iTreeLevel, strKeyID);
					json.put("flag", true);
					json.put("message", "添加成功");
				} else {
					json.put("flag", false);
					json.put("message", "添加失败，请联系管理员");
				}
			}
			break;
		case "edit":
			strTableName = request.getParameter("dic.tablename");
			if (!isSafeTableName(strTableName)) {
				break;
			}
			strTID = request.getParameter("dic.tid");
			strTName = request.getParameter("dic.tname");
			strTURL = request.getParameter("dic.turl");
			strIsLeaf = request.getParameter("dic.isleaf");
			strSortID = request.getParameter("dic.sortid");
			// Matches the row by tid and changes only name, URL, leaf flag and sort order.
			// ParentID, TreePath and TreeLevel stay as they were.
			int un = Db.update("update  " + strTableName
					+ " set tname=?,turl=?,isleaf=?,sortid=? where tid=?",
					strTName, strTURL, strIsLeaf, strSortID, strTID);
			if (un > 0) {
				json.put("flag", true);
				json.put("message", "保存成功");
			} else {
				json.put("flag", false);
				json.put("message", "保存失败，请联系管理员");
			}
			break;
		case "del":
			// Delete reads the parameters dictablename and tid, not the dic.* names used by add
			// and edit.
			strTableName = request.getParameter("dictablename");
			strTID = request.getParameter("tid");
			if (StrKit.isBlank(strTID)) {
				break;
			}
			if (!isSafeTableName(strTableName)) {
				break;
			}
			// Removes every row whose TreePath contains "/tid/", so the node and all its
			// descendants go. Deleting A1 removes both "/0/A1/" and "/0/A1/B2/".
			int flagN = Db
					.update("delete from  " + strTableName
							+ "  where TreePath like ?", "%/" + strTID + "/%");
			if (flagN > 0) {
				json.put("flag", true);
				json.put("message", "删除成功！");
			} else {
				json.put("flag", false);
				json.put("message", "删除失败，请联系管理员");
			}
			break;
		}
		return json.toString();
	}

	public Map getByTree(String strTableName, String strParentID)
			throws Exception {
		// A null or empty parent, or the literal text "null", is read as root "0". A blank or
		// rejected table name yields an empty map; otherwise the map holds "rows" with the direct
		// children ordered by sortid.
		if (strParentID == null || strParentID.compareTo("") == 0
				|| strParentID.compareTo("null") == 0) {
			strParentID = "0";
		}
		Map map = new HashMap<>();
		if (StrKit.isBlank(strTableName)) {
			logger.info("字典表名为空");
			return map;
		}
		if (!isSafeTableName(strTableName)) {
			return map;
		}
		// The computed isleaf is 'true' when no row in the same table has this row's TID as its
		// PARENTID.
		List<Record> list = Db
				.find("SELECT c.*,case (SELECT  count(*)  FROM "
						+ strTableName
						+ " WHERE PARENTID=c.TID ) when 0 then 'true' else 'false' END as isleaf FROM "
						+ strTableName
						+ " c where c.parentid=?     order by c.sortid",
						strParentID);
		map.put("rows", list);
		return map;
	}

	public List<Record> getAllData(String strTableName) throws Exception {
		// Uses the same leaf calculation as getByTree, but over the whole table. A rejected name
		// yields an empty list rather than an error.
		if (!isSafeTableName(strTableName)) {
			return new ArrayList<Record>();
		}
		List<Record> list = Db
				.find("SELECT c.*,case (SELECT  count(*)  FROM "
						+ strTableName
						+ " WHERE PARENTID=c.TID ) when 0 then 'true' else 'false' END as isleaf FROM "
						+ strTableName + " c     order by c.sortid");
		return list;

	}

	/**
	 * 父级TreePath属性生成子级TreePath属性
	 * 
	 * @param tableName
	 *            表名
	 * @param idValue
	 *            键值属性值
	 * @return 根据本身的主键升序TreePath属性
	 */
	public static String generateTreePath(String tableName, String idValue) {
		// Walks up the ParentID chain recursively until it reaches a row whose parent is "0", then
		// appends each TID on the way back. For B2 under A1 under root this gives "/0/A1/" + "B2/"
		// = "/0/A1/B2/". A TID with no row gives "".
		String treePath = "";
		String parentID = "";
		Record record = Db.findById(tableName, "TID", idValue);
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
	 * 检查tid是否存在
	 * 
	 * @param strTableName
	 * @param strTID
	 * @return boolean
	 */
	public boolean checkTID(String strTableName, String strTID) {
		// True when a row with this TID already exists, looked up by the TID column rather than
		// keyid.
		boolean bReturn = false;
		Record record = Db.findById(strTableName, "TID", strTID);
		if (record != null) {
			bReturn = true;
		}
		return bReturn;
	}

	public String getTitleName(String strTableName) {
		String strTitleName = "";
		// The dictionary table's own name serves as the TID of its catalogue row, and that row's
		// TName becomes the page title. An unknown name gives "".
		Record record = Db.findById("t_dictionary", "TID", strTableName);
		if (record != null) {
			strTitleName = record.getStr("TName");
		}
		return strTitleName;
	}

	public String getValues(String tableName) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select * from " + tableName + " order by sortid";
		List<Record> list = Db.find(strSQL);
		if (list.size() == 0) {
			return "";
		}
		// Output is "value:label" pairs joined by ";", led by a prompt entry whose value is blank.
		// Rows 01/A and 02/B give " :请选择;01:A;02:B". With no rows the method returns "" before the
		// prompt is added.
		sb.append(" :请选择");
		for (Record re : list) {
			sb.append(";" + re.getStr("tid") + ":" + re.getStr("tname"));
		}
		return sb.toString();
	}

	public String getNames(String tableName) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select tname from " + tableName + " order by sortid";
		List<Record> list = Db.find(strSQL);
		if (list.size() == 0) {
			return "";
		}
		for (Record re : list) {
			sb.append(";" + re.getStr("tname") + ":" + re.getStr("tname"));
		}
		// The name serves as both value and label, and the leading ";" of the first pair is
		// dropped, so names A and B give "A:A;B:B".
		return sb.delete(0, 1).toString();
	}

	public String getOptionForValues(String tableName) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select tid,tname from " + tableName
				+ " order by sortid";
		List<Record> list = Db.find(strSQL);
		if (list.size() == 0) {
			return "";
		}
		for (Record re : list) {
			// tid and tname are HTML-escaped, so quotes or angle brackets in the data cannot break
			// out of the attribute or the option element.
			sb.append("<option value='" + HtmlUtils.htmlEscape(re.getStr("tid"), "UTF-8") + "'>"
					+ HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "</option>");
		}
		return sb.toString();
	}

	public String getOptionForValues(String tableName, String parentID) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select tid,tname from " + tableName
				+ " where ParentID=? " + " order by sortid";
		// parentID is bound as a query parameter, and the list is limited to the direct children
		// of that parent.
		List<Record> list = Db.find(strSQL, parentID);
		if (list.size() == 0) {
			return "";
		}
		for (Record re : list) {
			sb.append("<option value='" + HtmlUtils.htmlEscape(re.getStr("tid"), "UTF-8") + "'>"
					+ HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "</option>");
		}
		return sb.toString();
	}

	public String getOptionForNames(String tableName) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select tname from " + tableName + " order by sortid";
		List<Record> list = Db.find(strSQL);
		if (list.size() == 0) {
			return "";
		}
		for (Record re : list) {
			// The escaped name is used as both the option value and its text.
			sb.append("<option value='" + HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "'>"
					+ HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "</option>");
		}
		return sb.toString();
	}

	public String getOptionForNames(String tableName, String parentID) {
		if (null == tableName || !isSafeTableName(tableName)) {
			return "";
		}
		if (("".compareTo(tableName) == 0)
				&& (!tableName.toLowerCase().startsWith("dic"))) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String strSQL = "select tname from " + tableName
				+ " where ParentID=?  " + " order by sortid";
		// Same name-only options as above, but limited to the direct children of parentID.
		List<Record> list = Db.find(strSQL, parentID);
		if (list.size() == 0) {
			return "";
		}
		for (Record re : list) {
			sb.append("<option value='" + HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "'>"
					+ HtmlUtils.htmlEscape(re.getStr("tname"), "UTF-8") + "</option>");
		}
		return sb.toString();
	}

}
