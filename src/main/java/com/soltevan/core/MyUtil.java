/*
 * Static helpers used across the platform: random keys, date strings from DateUtils, web paths,
 * and the treepath convention that links keyid and parentid rows. generateTreePath builds
 * "/0/.../id/" strings, makeRecordTree nests flat rows, and both option builders indent entries by
 * the depth read back from treepath.
 */
package com.soltevan.core;

import com.soltevan.platform.util.DateUtils;
import com.jfinal.core.JFinal;
import com.jfinal.kit.PathKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * 通用工具：主键、时间、路径、树形数据
 */
public class MyUtil {

	/** 32位无横线的UUID，用作keyid */
	public static String getUUID() {
		// A 36-character random UUID minus its four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getDateTime() {
		return DateUtils.getDateTime();
	}

	public static String getDate() {
		return DateUtils.getDate();
	}

	/** web根目录，以/结尾 */
	public static String getWorkPath() {
		return PathKit.getWebRootPath() + "/";
	}

	/** 应用的contextPath，根应用为空串 */
	public static String getCTX() {
		String ctx = JFinal.me().getContextPath();
		// A null context path becomes "", so callers can always prefix it onto URLs.
		return ctx == null ? "" : ctx;
	}

	public static String getServerURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}

	/** 按keyid/parentid生成树路径，如 /0/父keyid/本keyid/ */
	public static String generateTreePath(String tableName, String idValue) {
		String treePath = "";
		// Each call reads one row, and the recursion climbs until a row's parentid is null or "0".
		// Example: B has parent A and A has parent "0": A gives "/0/A/", so B gives "/0/A/B/". A
		// missing row gives "", so a child of an absent parent gets just "B/".
		Record record = Db.findById(tableName, "keyid", idValue);
		if (record != null) {
			String parentID = record.getStr("parentid");
			if (parentID == null || parentID.equals("0")) {
				treePath = "/0/" + idValue + "/";
			} else {
				treePath = generateTreePath(tableName, parentID) + idValue + "/";
			}
		}
		return treePath;
	}

	/** 把keyid/parentid平铺记录组装成树，子节点放在children中，返回顶层节点 */
	public static List<Record> makeRecordTree(List<Record> records) {
		Map<String, Record> byID = new LinkedHashMap<String, Record>();
		for (Record record : records) {
			// The first pass gives every record an empty children list and indexes it by keyid, so
			// a parent listed after its child is still found in the second pass.
			record.set("children", new ArrayList<Record>());
			byID.put(record.getStr("keyid"), record);
		}
		List<Record> roots = new ArrayList<Record>();
		for (Record record : records) {
			Record parent = byID.get(record.getStr("parentid"));
			// Any record whose parentid is not a keyid in the input, such as "0", becomes a root;
			// children keep the input order.
			if (parent == null) {
				roots.add(record);
			} else {
				parent.<List<Record>>get("children").add(record);
			}
		}
		return roots;
	}

	/** jqGrid下拉框的value串 id:名称;id:名称，按treepath层级缩进 */
	public static String getTreeOption(List<? extends Model> list, String idField, String nameField) {
		StringBuilder sb = new StringBuilder();
		for (Model model : list) {
			// The separator goes only between entries, for example "1:Root;2:-Child".
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(model.getStr(idField)).append(":").append(indent(model, "-")).append(model.getStr(nameField));
		}
		return sb.toString();
	}

	/** html的option列表，按treepath层级缩进 */
	public static String getHtmlTreeOption(List<? extends Model> list, String idField, String nameField) {
		StringBuilder sb = new StringBuilder();
		for (Model model : list) {
			sb.append("<option value='").append(model.getStr(idField)).append("'>").append(indent(model, "&nbsp;&nbsp;"))
					.append(model.getStr(nameField)).append("</option>");
		}
		return sb.toString();
	}

	private static String indent(Model model, String unit) {
		String treePath = model.getStr("treepath");
		// Depth comes from treepath: "/0/A/B/".split("/") gives "", "0", "A", "B" (the trailing
		// empty string is dropped), so the length is 4, the level is 2 and one unit is added;
		// "/0/A/" gives level 1 and no indent, and a null treepath counts as level 1.
		int level = treePath == null ? 1 : treePath.split("/").length - 2;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < level; i++) {
			sb.append(unit);
		}
		return sb.toString();
	}
}
