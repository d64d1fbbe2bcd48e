/*
 * Reads and writes key/value settings in t_config, grouped by groupid, through the shared dao
 * instance. A single lookup returns null when the row is missing, a group read returns a map that
 * is empty when there are no rows, and a bulk write inserts or updates one row per request
 * parameter and reports failure as false.
 */
package com.soltevan.platform.config;

import com.soltevan.core.MyUtil;
import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TableBind(tableName = "t_config", pkName = "keyid")
public class Config extends Model<Config> {

	private static final long serialVersionUID = -6027238450944398517L;

	public static final Config dao = new Config();


	public String getConfigVal(String groupID, String configKey) {
		Config config = dao.findFirst("select * from t_config where groupid=? and configkey=?", new Object[] { groupID, configKey });
		return config == null ? null : config.getStr("configval");
	}
	

	public Map<String, String> getConfig(String groupID) {
		List<Config> list = dao.find("select * from t_config where groupid=?", new Object[] { groupID });
		Map<String, String> map = new HashMap<String, String>();
		if ( list != null ) {
			for (int i = 0; i < list.size(); i++) {
				// If a group holds the same configkey twice, the later row in the result
				// overwrites the earlier one in the map.
				map.put(list.get(i).getStr("configkey"), list.get(i).getStr("configval"));
			}
		}
		return map;
	}
	
	
	/**
	 * 参数键格式为 "groupid.configkey"，存在则更新，否则新增
	 */
	public boolean setConfig(Map<String, String[]> map) {
		boolean rtn = true;
		try {
			Iterator<Map.Entry<String, String[]>> iter = map.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry<String, String[]> entry = iter.next();
				// A key like "mail.host" gives group "mail" and key "host"; "a.b.c" keeps only "a"
				// and "b", and a key with no dot makes keyParts[1] throw, which the catch turns
				// into false.
				String[] keyParts = entry.getKey().split("\\.");
				String groupID = keyParts[0];
				String key = keyParts[1];
				// Only the first value of each request parameter is stored.
				String val = entry.getValue()[0];
				Config config = dao.findFirst("select * from t_config where groupid=? and configKey=?", new Object[] { groupID, key });
				if ( config != null ) {
					config.set("groupid", groupID).set("configKey", key).set("configVal", val).update();
				} else {
					// New rows get a generated UUID as their keyid primary key.
					new Config().set("keyid", MyUtil.getUUID()).set("groupid", groupID).set("configKey", key).set("configVal", val).save();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rtn = false;
		}
		return rtn;
	}
	
}
