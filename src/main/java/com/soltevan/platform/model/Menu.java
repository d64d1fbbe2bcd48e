/*
 * Active-record model for t_menu, whose rows form a tree through parentid. findMenuList returns
 * all rows ordered by parent, then insert time. findByParentID returns one level as text/KeyID
 * pairs, and del removes a menu together with its whole subtree.
 */
package com.soltevan.platform.model;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Db;

import java.util.List;

@TableBind(tableName = "t_menu",pkName="keyid")
public class Menu extends BaseModel<Menu> {
	
	private static final long serialVersionUID = 9111333183166933139L;
	public static final Menu dao = new Menu();
	
    public List<Menu> findMenuList() {
        return find("select * from t_menu where 1=1 order by parentid,INSERTTIME");
    }
    
    public List<Menu> findByParentID(String parentID) {
        return find("select menuName text,KeyID from t_menu where parentID=? order by KeyID",new Object[]{parentID});
    }

    /**
     * Recurses depth first, deleting every descendant before its parent. Only the result of
     * deleting menuID itself is returned, so false can come back even after its children were
     * removed.
     */
    public boolean del(String menuID) {
        boolean istrue = false;
        List<Menu> menuList = dao.find("select * from t_menu where parentid=?",new Object[]{menuID});
        //逐级删除下级菜单
        for(Menu menu : menuList){
             del(menu.getStr("keyid"));
        }
                    
        istrue = Db.deleteById("t_menu",menuID);
                    
        return istrue;
    }
    
    
}
