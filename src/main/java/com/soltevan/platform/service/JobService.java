/*
 * Handles job (position) records and their links to users. It adds, edits and deletes jobs with an
 * operation log entry, toggles a user's link to a job, and builds the organization nodes and users
 * shown when assigning a job. saveOrUpdate reports results as a JSON string with flag and message,
 * while the lookup methods read t_org, t_user and t_job_user directly through Db. The organization
 * queries branch on the TREELEVEL of the starting org, and only orgs with ORGTYPE "内部" are
 * included as children.
 */
package com.soltevan.platform.service;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.model.Job;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobService {
    Logger logger = LoggerFactory.getLogger(JobService.class);

    /**
     * oper selects the action. Any other value leaves the JSON object empty and returns "{}", and
     * a null oper throws NullPointerException from the string switch. A log entry is written only
     * after the save, update or delete succeeds.
     */
    public String saveOrUpdate(String oper, User user, Job jobMode, HttpServletRequest req) {
        JSONObject json = new JSONObject();
        switch (oper) {
            case "add"://增加
                // A new job gets a fresh UUID key, the current user as both creator and updater,
                // the current time for insert and update, and isornot set to "0".
                jobMode.set("keyid", KeyGeneratorUtil.getUUID());
                jobMode.set("inserttime", DateUtils.getDateTime());//插入时间
                jobMode.set("insertuserid", user.getStr("userid"));
                jobMode.set("updatetime", DateUtils.getDateTime());//更新时间
                jobMode.set("updateuserid", user.getStr("userid"));
                jobMode.set("isornot", "0");
                if (jobMode.save()) {
                    json.put("flag", true);
                    json.put("message", "添加成功");
                    String strTID = jobMode.getStr("jobname");
                    String strOPTMode = "岗位管理";
                    String strOPTType = "增加";
                    String strOPTInfo = "增加岗位，岗位名称为："+jobMode.getStr("jobname");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                } else {
                    json.put("flag", false);
                    json.put("message", "添加失败，请联系管理员");
                }
                break;
            case "edit"://修改
                jobMode.set("updatetime", DateUtils.getDateTime());
                jobMode.set("updateuserid", user.getStr("userid"));
                if (jobMode.update()) {
                    json.put("flag", true);
                    json.put("message", "保存成功");
                    String strTID = jobMode.getStr("jobname");
                    String strOPTMode = "岗位管理";
                    String strOPTType = "修改";
                    String strOPTInfo = "修改岗位，岗位名称为："+jobMode.getStr("jobname");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                } else {
                    json.put("flag", false);
                    json.put("message", "保存失败，请联系管理员");
                }
                break;
            case "del"://删除
                // The key comes from the request, not from jobMode; a blank key returns "{}" with
                // no flag or message.
                String strKeyID = req.getParameter("keyid");
                if (StrKit.isBlank(strKeyID)) {
                    return json.toString();
                }
                int flagN = Db.update("delete from  t_job  where keyid=?", new Object[]{strKeyID});
                if (flagN>0) {
                    // User links are removed only after the job row is deleted. flag stays true
                    // whether or not any links existed; only the message differs.
                    int iDelRole = Db.update("delete from  t_job_user  where JobID=?", new Object[]{strKeyID});
                    if(iDelRole>0){
                        json.put("flag", true);
                        json.put("message","岗位删除成功！岗位关联的用户也删除成功！");
                    }else{
                        json.put("flag", true);
                        json.put("message","岗位删除成功！没有岗位关联的用户被删除！");
                    }
                            String strTID = strKeyID;
                    String strOPTMode = "访问管理";
                    String strOPTType = "删除";
                    String strOPTInfo = "删除岗位，用户编号为："+strKeyID;
                    Log.dao.recordLog(strTID,strOPTMode, strOPTType, strOPTInfo,user);
                } else {
                    json.put("flag", false);
                    json.put("message", "删除失败，请联系管理员");
                }
                break;
        }
        return json.toString();
    }

    /**
     * checked true inserts one t_job_user row with a new UUID; false deletes every row for that
     * user and job pair. Returns true when at least one row changed, so unchecking a pair that has
     * no link returns false.
     */
    public boolean saveJobUser(String jobid, String userid,
                                                  boolean checked) {
        String dt = DateUtils.getDateTime();
        int n=0;
        if(checked){
            // 增加关系
            String sql = "insert into t_job_user(KeyID,JobID,UserID) values(?,?,?)";
            n = Db.update(sql, MyUtil.getUUID(), jobid,userid);
        }else{
            //删除关系
            n = Db.update("delete from t_job_user where UserID=? and JobID = ?", new Object[]{userid,jobid});
        }
        if (n > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Map<String, Object> getOrgAndPerson(String jobid, String strId,
                                               HttpSession session) {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Record> listOrg = new ArrayList<Record>();
        List<Record> listUser = new ArrayList<Record>();
        // The session must hold a User under "User" whose ORGID matches a t_org row; otherwise a
        // null user or an empty result throws.
        User user = (User) session.getAttribute("User");
        String strKeyID = user.get("keyid");
        String UserOrgId = user.get("ORGID");

        List<Record> list = Db.find("select * from t_org where ORGID=? order by orgid ",
                new Object[]{UserOrgId});
        // TREELEVEL is read as a BigDecimal and compared as text, so the stored value must render
        // exactly as "1", "2" or "3".
        String TREELEVEL = list.get(0).getBigDecimal("TREELEVEL").toString();
        String OrgType = list.get(0).getStr("OrgType");
        String OrgID = list.get(0).getStr("OrgID");


        // An empty strId asks for the first tree level, starting from the user's own org. A null
        // strId falls to the else branch, where PARENTID = null and orgid = null match no rows.
        if ("".equals(strId)) {
            // Levels 1 and 2 show the user's org, its internal child orgs, and the users of the
            // user's org. Level 3 shows only the org, with no users. Any other level leaves both
            // lists empty.
            if (TREELEVEL.equals("1") || TREELEVEL.equals("2")) {
                List<Record> listOrg1 = Db
                        .find("select * from t_org  WHERE OrgID = ? order by orgid ",
                                new Object[]{UserOrgId});
                List<Record> listOrg2 = Db
                        .find("select * from t_org  WHERE   PARENTID=?  and ORGTYPE='内部'",
                                new Object[]{UserOrgId});
                listOrg.addAll(listOrg1);
                listOrg.addAll(listOrg2);

                // chk is the string "true" when the user has at least one t_job_user row for
                // jobid, and "false" otherwise.
                List<Record> listUser1 = Db
                        .find("select tu.keyid,TU.username,tu.orgid, case(select count(keyid) from t_job_user where userid = tu.keyid and jobid = ?) when 0 then 'false' else 'true' end as chk from t_user tu  WHERE tu.ORGID  IN  (SELECT orgid FROM  t_org  WHERE orgid=?)",
                                new Object[]{jobid, UserOrgId});
                listUser.addAll(listUser1);
            }else if(TREELEVEL.equals("3")){
                List<Record> listOrg1 = Db
                        .find("select * from t_org  WHERE OrgID = ?  order by orgid ",
                                new Object[]{OrgID});
                listOrg.addAll(listOrg1);

            }
        } else {
            // Expanding a node with id strId returns its internal child orgs and the users
            // directly in that org, with the same chk flag.
            List<Record> listOrg1 = Db
                    .find("select * from t_org  WHERE   PARENTID=?  and ORGTYPE='内部' order by orgid ",
                            new Object[]{strId});
            listOrg.addAll(listOrg1);

            List<Record> listUser1 = Db
                    .find("select tu.keyid,TU.username,tu.orgid, case(select count(keyid) from t_job_user where userid = tu.keyid and jobid = ?) when 0 then 'false' else 'true' end as chk from t_user tu  WHERE tu.ORGID  IN  (SELECT orgid FROM  t_org  WHERE orgid=?)",
                            new Object[]{jobid, strId});
            listUser.addAll(listUser1);
        }
        map.put("Org", listOrg);
        map.put("User", listUser);
        return map;
    }


    /**
     * Returns an empty list when orgID is unknown; otherwise the org row followed by its internal
     * child orgs, each query sorted by orgid. Both TREELEVEL branches run the same pair of
     * queries.
     */
    public List<Record> getRecordListByOrgID(String orgID) {
        List<Record> recList = Db.find("select * from t_org where ORGID = ?  order by orgid ",new Object[]{orgID});
        List<Record> recList1 = new ArrayList<Record>();
        if(recList==null||recList.size()==0){
            recList1 = new ArrayList<Record>();
        }else{
            String TREELEVEL = recList.get(0).getBigDecimal("TREELEVEL").toString();
            if (TREELEVEL.equals("1") || TREELEVEL.equals("2")) {
                List<Record> recList2 = Db.find("select *  from t_org  where ORGID = ? order by orgid ",new Object[]{orgID});
                List<Record> recList3 = Db.find("select * from t_org where ORGTYPE = '内部' and  PARENTID = ?  order by orgid ",new Object[]{orgID});
                recList1.addAll(recList2);
                recList1.addAll(recList3);
            }else{
                List<Record> recList2 = Db.find("select *  from t_org  where ORGID = ?  order by orgid ",new Object[]{orgID});
                List<Record> recList3 = Db.find("select *  from T_ORG where  ORGTYPE = '内部' and PARENTID = ? order by orgid ",new Object[]{orgID});
                recList1.addAll(recList2);
                recList1.addAll(recList3);
            }
        }
        return recList1;
    }
}
