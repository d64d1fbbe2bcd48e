/*
 * Standalone setup program. After the console configuration is initialised, it deletes every
 * permission row of one fixed role. It then re-grants that role every menu entry, site, column and
 * organisation, each as a new t_role_perm row with a fresh UUID key. Finally it prints the
 * encrypted form of a fixed password.
 */
package com.soltevan.platform.util;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.config.MyConfig;
import com.soltevan.platform.service.LoginService;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;

public class InitRootPerm {
    public static void main(String[] args) {
        MyConfig mc=new MyConfig();
        mc.initConsole();

        // Deleting first lets the program run again: a second run replaces the role's grants
        // instead of duplicating them.
        Db.update("delete from t_role_perm where roleid=? ", "a6e15a92b31848a185ffd3ccbcc0e53e");

        //批量插入Root功能权限
        String sql="select * from t_menu ";
        List<Record> records = Db.find(sql);
        for(int j=0;j<records.size();j++){
            // Menu rows keep their own stype as permtype, while sites, columns and orgs below use
            // the fixed types "site", "column" and "org".
            Db.update("insert into t_role_perm(keyid,roleid,permid,permtype)values(?,'a6e15a92b31848a185ffd3ccbcc0e53e',?,?)",MyUtil.getUUID(),records.get(j).getStr("keyid"), records.get(j).getStr("stype"));
        }
        //插入Root站点权限
        sql="select * from t_site ";
        records = Db.find(sql);
        for(int j=0;j<records.size();j++){
            Db.update("insert into t_role_perm(keyid,roleid,permid,permtype)values(?,'a6e15a92b31848a185ffd3ccbcc0e53e',?,?)",MyUtil.getUUID(), records.get(j).getStr("siteid"),"site");
        }
        //插入Root栏目权限
        sql="select * from t_column ";
        records = Db.find(sql);
        for(int j=0;j<records.size();j++){
            // Column grants also store siteid, tying each column permission to its site.
            Db.update("insert into t_role_perm(keyid,roleid,permid,permtype,siteid)values(?,'a6e15a92b31848a185ffd3ccbcc0e53e',?,?,?)",MyUtil.getUUID(), records.get(j).getStr("columnid"),"column",records.get(j).getStr("siteid"));
        }
        //插入部门权限
        sql="select * from t_org ";
        records = Db.find(sql);
        for(int j=0;j<records.size();j++){
            Db.update("insert into t_role_perm(keyid,roleid,permid,permtype)values(?,'a6e15a92b31848a185ffd3ccbcc0e53e',?,?)",MyUtil.getUUID(), records.get(j).getStr("orgid"),"org");
        }
        // The encrypted value is printed only and is not written to the database here.
        String strAdminInitPwd = LoginService.encryptPassword("A123456");
        System.out.println("strAdminInitPwd:"+strAdminInitPwd);
    }
}
