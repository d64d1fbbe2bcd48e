/*
 * Handles maintenance of the t_menu tree. saveOrUpdate adds, edits or deletes one menu row, writes
 * an operation log on success and returns a JSON flag/message string. After an add or edit it
 * recomputes that row's tree path and level. getMenuJson builds a nested tree by recursing from
 * parent "0". initTreePath, also runnable from main, rebuilds the paths and levels of every menu.
 */
package com.soltevan.platform.service;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.config.MyConfig;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.Menu;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;

import java.util.List;

import org.json.JSONObject;

/**
 * Service
 * <p>Title: MenuService</p>
 */
public class MenuService {
    /**
     * 得到菜单列表
     *
     * @return
     */
    public List<Menu> getMenuList() {
        return Menu.dao.findMenuList();
    }

    /**
     * 保存或修改菜单信息
     *
     * @param oper
     * @param user
     * @param menuMode
     * @param strDelKeyID
     * @return
     */
    public String saveOrUpdate(String oper, User user, Menu menuMode, String strDelKeyID) {
        JSONObject json = new JSONObject();
        // With no key on the model and no delete key, the call is treated as an insert whatever
        // oper says.
        if (StrKit.isBlank(menuMode.getStr("keyid")) && StrKit.isBlank(strDelKeyID)) {
            oper = "add";
        }
        String keyID = "";
        switch (oper) {
            case "add"://插入
                keyID = KeyGeneratorUtil.getUUID();
                menuMode.set("keyid", keyID);
                menuMode.set("inserttime", DateUtils.getDateTime());
                menuMode.set("insertuserid", user.getStr("userid"));
                menuMode.set("updatetime", DateUtils.getDateTime());
                menuMode.set("updateuserid", user.getStr("userid"));
                if (menuMode.save()) {
                    json.put("flag", true);
                    json.put("message", "添加成功");
                    String strTID = menuMode.getStr("menuid");
                    String strOPTMode = "资源管理";
                    String strOPTType = "增加";
                    String strOPTInfo = "增加资源，资源名称为：" + menuMode.getStr("menuname");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                }else{
                	json.put("flag", false);
            		json.put("message", "添加失败，请联系管理员");
                }
                break;
            case "edit":
                keyID = menuMode.getStr("keyid");
                menuMode.set("updatetime", DateUtils.getDateTime());
                menuMode.set("updateuserid", user.getStr("userid"));
                if (menuMode.update()) {
                    json.put("flag", true);
                    json.put("message", "保存成功");
                    String strTID = menuMode.getStr("menuid");
                    String strOPTMode = "资源管理";
                    String strOPTType = "修改";
                    String strOPTInfo = "修改资源，资源名称为：" + menuMode.getStr("menuname");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
            	}else{
            		json.put("flag", false);
            		json.put("message", "保存失败，请联系管理员");
                }
                break;
            case "del":
                if (StrKit.isBlank(strDelKeyID)) {
                    // A blank delete key leaves json empty, so the caller receives "{}".
                    break;
                }
                int flagN = Db.update("delete from t_menu   where keyid=?", strDelKeyID);
                if (flagN > 0) {
                    json.put("flag", true);
                    json.put("message", "删除成功");
                    String strTID = strDelKeyID;
                    String strOPTMode = "资源管理";
                    String strOPTType = "删除";
                    String strOPTInfo = "删除资源，资源编号为：" + strDelKeyID;
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                } else {
                    json.put("flag", false);
                    json.put("message", "删除失败，请联系管理员");
                }
                break;
        }
        // Add and edit both refresh the stored path after the switch. The level is segments minus
        // two: a path "/0/a/b/" splits into "", "0", "a", "b" (Java drops the trailing empty), so
        // 4 - 2 = 2.
        if (!oper.equals("del")) {
            menuMode.set("treePath", MyUtil.generateTreePath("t_menu", keyID));
            menuMode.set("TREELEVEL", menuMode.getStr("treePath").split("/").length - 2);
            menuMode.update();
        }

        return json.toString();
    }

    public String getMenuJson() {
        List<Menu> menuList = this.getList("0");
        return JsonKit.toJson(menuList);
    }

    /**
     * Depth-first: each child list is fetched recursively, one query per node. It is attached
     * under "nodes" only when non-empty, so leaves carry no "nodes" key.
     */
    private List<Menu> getList(String parentID) {
        List<Menu> menuList = Menu.dao.findByParentID(parentID);
        if (menuList != null) {
            for (int i = 0; i < menuList.size(); i++) {
                List<Menu> list = getList(menuList.get(i).getStr("keyid"));
                if (list != null && list.size() > 0) {
                    menuList.get(i).put("nodes", list);
                }
            }
        }
        return menuList;
    }

    /**
     * 根据menuID得到信息
     *
     * @param menuID
     * @return
     */
    public Menu getMenuByID(String menuID) {
        return Menu.dao.findById(menuID);
    }

    /**
     * 插入菜单
     *
     * @param menu
     * @return
     */
    public boolean add(Menu menu) {
        return menu.save();
    }

    /**
     * 删除菜单
     *
     * @param menuID
     * @return
     */
    public boolean del(String menuID) {
        // The deletion runs in a JFinal transaction that rolls back if Menu.del returns false or
        // throws.
        return Db.tx(() -> new Menu().del(menuID));
    }

    /**
     * 更新菜单
     *
     * @param menu
     * @return
     */
    public boolean update(Menu menu) {
        return menu.update();
    }
    
    
    /**
     * Recomputes the path and level for each menu row and saves each one individually. A parent's
     * stored values are not needed, because generateTreePath derives them itself.
     */
    public void initTreePath() {
		List<Menu> menus = Menu.dao.findAll();
		for (int i = 0; i < menus.size(); i++) {
			Menu menu = menus.get(i);
			menu.set("treePath", MyUtil.generateTreePath("t_menu", menu.getStr("keyid")));
			menu.set("TREELEVEL", menu.getStr("treePath").split("/").length - 2); 
			menu.update();
		}
	}
    
    
    /**
     * Standalone entry point: initConsole sets up database access, which must happen before
     * initTreePath can query anything.
     */
    public static void main(String[] args) {
		MyConfig mc = new MyConfig();
		mc.initConsole();
		
		MenuService ms = new MenuService();
		ms.initTreePath();
	}
}
