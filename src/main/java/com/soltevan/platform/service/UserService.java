/*
 * Manages users, organisations, role lookups and passwords through JFinal ActiveRecord queries on
 * the t_org, t_user, t_user_role, t_historypwd and dic_pwdrule tables. saveOrUpdate and getByPage
 * read parameters straight from the servlet request, while the other methods take plain ids or
 * session users. Each successful add, edit or delete writes an audit entry through
 * Log.dao.recordLog with the acting user. For passwords, checkNewPWD checks a candidate against
 * the rule row and the history table, and checkOldPWD confirms the current password before handing
 * off to changePWD, which updates t_user and appends a history row. The three role methods share
 * the single join query in getListRoles.
 */
package com.soltevan.platform.service;

import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.model.Role;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.JQGridUtil;
import com.soltevan.platform.util.KeyGeneratorUtil;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.PropKit;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {
    Logger logger = LoggerFactory.getLogger(UserService.class);

    /**
     * Returns a map with keys orgparentid and treepath taken from the first matching org row, or
     * null when no org has this id.
     */
    public HashMap getParentID(String orgid) {
        String strSQL = "select parentid,treepath from t_org where orgid = ?";
        Org org = Org.dao.findFirst(strSQL, orgid);
        if (org == null) {
            return null;
        } else {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("orgparentid", org.getStr("parentid"));
            hashMap.put("treepath", org.getStr("treepath"));
            return hashMap;
        }

    }

    /**
     * 根据机构获取用户列表
     *
     * @param orgID
     * @return
     */
    public List<User> getUserByOrgID(String orgID) {
        // Every row gets pid '0', so all users come back flat at one level, and only rows whose
        // isornot is '0' are included.
        return User.dao.find("select keyid id,'0' as pid,username name from t_user where orgid=? and isornot='0'", orgID);
    }

    public String getJsonTree(String treepath) {
        String strSQL = "select * from t_org where treepath like ? order by orgid asc";
        // Returning early on a blank path also keeps the bare pattern "%" from matching every
        // organisation.
        if (StrKit.isBlank(treepath)) {
            return "";
        }

        // Prefix match on the tree path: treepath "001" becomes "001%", which returns the org at
        // "001" and every descendant such as "001002", ordered by orgid.
        List<Record> recList = Db.find(strSQL, treepath + "%");
        // An empty result gives "" rather than a JSON empty array, the same as a blank path.
        if (recList.isEmpty()) {
            return "";
        } else {
            return JsonKit.toJson(recList);
        }
    }

    /**
     * 保存或者更新用户
     *
     * @param oper
     * @param user
     * @param userMode
     * @param req
     * @return
     */
    public String saveOrUpdate(String oper, User user, User userMode, HttpServletRequest req) {
        // The result is always a JSON string with flag and message, except that an unmatched oper,
        // or a del with a blank keyid, leaves the object empty and returns "{}"; a null oper makes
        // the string switch throw NullPointerException.
        JSONObject json = new JSONObject();
        switch (oper) {
            case "add":
                // On add, the server fills the key, both timestamps, both audit user ids and the
                // password, the last being the encrypted defaultPassword from myconfig.properties,
                // so none of these comes from the form.
                userMode.set("keyid", KeyGeneratorUtil.getUUID());
                userMode.set("inserttime", DateUtils.getDateTime());
                userMode.set("insertuserid", user.getStr("userid"));
                userMode.set("updatetime", DateUtils.getDateTime());
                userMode.set("updateuserid", user.getStr("userid"));
                userMode.set("userpwd", LoginService.encryptPassword(PropKit.use("myconfig.properties").get("defaultPassword")));

                // isornot '0' is the value the listing queries filter on, so the new user shows up
                // in getUserByOrgID and getByPage.
                userMode.set("isornot", "0");
                if (userMode.save()) {
                    json.put("flag", true);
                    json.put("message", "添加成功");

                    // The audit target for add and edit is the username, not the generated keyid.
                    String strTID = userMode.getStr("username");
                    String strOPTMode = "用户管理";
                    String strOPTType = "增加";
                    String strOPTInfo = "增加用户，用户名称为：" + userMode.getStr("username");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);

                } else {
                    json.put("flag", false);
                    json.put("message", "添加失败，请联系管理员");
                }
                break;
            case "edit":
                // Edit only refreshes the update stamp; update() then writes whatever other
                // attributes userMode already carries.
                userMode.set("updatetime", DateUtils.getDateTime());
                userMode.set("updateuserid", user.getStr("userid"));
                if (userMode.update()) {
                    json.put("flag", true);
                    json.put("message", "保存成功");

                    String strTID = userMode.getStr("username");
                    String strOPTMode = "用户管理";
                    String strOPTType = "修改";
                    String strOPTInfo = "修改用户，用户名称为：" + userMode.getStr("username");
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                } else {
                    json.put("flag", false);
                    json.put("message", "保存失败，请联系管理员");
                }
                break;
            case "del":
                // Delete takes its key from the request parameter, not from userMode.
                String strKeyID = req.getParameter("keyid");
                if (StrKit.isBlank(strKeyID)) {
                    break;
                }
                // Role links are removed only after the user row is actually deleted, and a user
                // with no role links still gets flag true, with a different message.
                int flagN = Db.update("delete from  t_user  where keyid=?", strKeyID);
                if (flagN > 0) {
                    //删除该用户关联的角色
                    int iDelRole = Db.update("delete from  t_user_role  where USERKeyID=?", strKeyID);
                    if (iDelRole > 0) {
                        json.put("flag", true);
                        json.put("message", "用户删除成功！用户关联的角色也删除成功！");
                    } else {
                        json.put("flag", true);
                        json.put("message", "用户删除成功！没有用户关联的角色被删除！");
                    }

                    // The audit target here is the keyid, since no username is loaded for a
                    // delete.
                    String strTID = strKeyID;
                    String strOPTMode = "用户管理";
                    String strOPTType = "删除";
                    String strOPTInfo = "删除用户，用户编号为：" + strKeyID;
                    Log.dao.recordLog(strTID, strOPTMode, strOPTType, strOPTInfo, user);
                } else {
                    json.put("flag", false);
                    json.put("message", "删除失败，请联系管理员");
                }
                break;
        }
        return json.toString();
    }

    /**
     * 查询用户信息的分页与检索
     *
     * @param request
     * @return
     * @throws Exception
     */
    public Map getByPage(HttpServletRequest request) throws Exception {
        String _search = request.getParameter("_search");
        String strOrgID = request.getParameter("OrgID");
        String strFilters = request.getParameter("filters");
        String strSidx = request.getParameter("sidx");
        String strSord = request.getParameter("sord");
        // Missing or non-numeric rows or page values throw NumberFormatException before the OrgID
        // check, so a blank OrgID returns an empty map only when both parse.
        int iRows = Integer.parseInt(request.getParameter("rows"));
        int iPage = Integer.parseInt(request.getParameter("page"));
        Map map = new HashMap();
        if (StrKit.isBlank(strOrgID)) {
            logger.info("机构编号OrgID为空");
            return map;
        }

        String strWhere = "";
        String strOrderby = "";
        List<Object> paras = new ArrayList<Object>();
        // The orgid value goes first because its placeholder comes first in the where clause, and
        // json2sql appends the filter values after it in placeholder order.
        paras.add(strOrgID);
        // Filters apply only when _search is exactly "true".
        if (StrKit.notBlank(_search) && _search.equals("true")) {
            strWhere = JQGridUtil.json2sql(strFilters, paras);
        }
        // 排序字段只接受标识符，排序方向只接受 asc/desc
        if (StrKit.notBlank(strSidx) && strSidx.matches("\\w+")) {
            // Example: sidx "username" with sord "DESC" gives " order by username desc"; any other
            // sord, including null, gives asc.
            strOrderby = " order by " + strSidx + " " + ("desc".equalsIgnoreCase(strSord) ? "desc" : "asc");
        }
        Page<Record> list = Db.paginate(iPage, iRows, "select *", " from t_user where orgid=? and isornot='0'" + strWhere + strOrderby, paras.toArray());
        // Ceiling division: 45 total rows with 10 per page gives 4 full pages plus 1 for the
        // remainder, so 5.
        int total = (list.getTotalRow() / iRows) + ((list.getTotalRow() % iRows) == 0 ? 0 : 1);  //计算总页数

        // Besides the page rows, the map reports the page count, the requested page number and the
        // raw row total.
        map.put("rows", list.getList());
        map.put("total", total);
        map.put("page", iPage);
        map.put("records", list.getTotalRow());
        return map;
    }

    /**
     * Matches on t_user.USERID, the login id, although the link table joins through the user
     * keyid.
     */
    public List<Role> getListRoles(String userID) {
        return Role.dao.find("SELECT t_role.* FROM t_role INNER JOIN t_user_role ON t_user_role.ROLEID=t_role.keyid inner join t_user on t_user.keyid=t_user_role.userkeyid WHERE t_user.USERID=?", new Object[]{userID});
    }

    /**
     * Returns the role keyids in query order, or an empty list when the user has no roles.
     */
    public List<String> getStrRoles(String userID) {
        List<Role> list = this.getListRoles(userID);
        List<String> strs = new ArrayList();

        for(int i = 0; i < list.size(); ++i) {
            strs.add(list.get(i).getStr("keyid"));
        }

        return strs;
    }

    /**
     * Collects the same roles into a HashSet, so query order is not kept.
     */
    public Set<Role> getRoleSet(String userID) {
        List<Role> list = this.getListRoles(userID);
        Set<Role> set = new HashSet();
        set.addAll(list);
        return set;
    }

    /**
     * 用户初始化密码
     * @param id
     * @return
     */
    public int initPass(String id){
        // Matches by KeyID and returns the number of rows updated, 0 when no user has that id.
        int n = Db.update("update t_user set userpwd=? where KeyID=?", LoginService.encryptPassword(PropKit.use("myconfig.properties").get("defaultPassword")), id);
        return n;
    }

    /**
     * 校验旧密码后修改密码
     *
     * @param sessionUser
     * @param oldPWD
     * @param newPWD
     * @return
     */
    public boolean checkOldPWD(User sessionUser, String oldPWD, String newPWD) {
        // The old password is compared directly with the stored userpwd, so the caller must pass
        // it in the same form as stored; on no match nothing is changed and false is returned.
        User user = User.dao.findFirst("select * from t_user where userid=? and userpwd=?", sessionUser.getStr("userid"), oldPWD);
        if (user == null) {
            //旧密码错误
            return false;
        }
        return this.changePWD(newPWD, sessionUser);
    }

    /**
     * 具体修改密码
     *
     * @param newPWD
     * @param sessionUser
     * @return
     */
    public boolean changePWD(String newPWD, User sessionUser) {
        boolean bReturn = false;

        //更改密码并记录历史密码
        int iflag = Db.update("update t_user set userpwd = ? where userid=?", newPWD, sessionUser.getStr("userid"));
        // A history row is written only when the update hit a row, and the return value reflects
        // the update alone.
        if (iflag > 0) {
            bReturn = true;
            String strSQL = "insert into t_historypwd(KeyID,UserID,UserName,UpdateTime,LoginIP,UserPWD)values(?,?,?,?,?,?)";
            String strKeyID = KeyGeneratorUtil.getUUID();
            String strUserName = sessionUser.getStr("username");
            String strUpdateTime = DateUtils.getDateTime();
            // The login IP is read from the session user's Ip attribute.
            String strLoginIP = sessionUser.getStr("Ip");
            Db.update(strSQL, new Object[]{strKeyID, sessionUser.getStr("userid"), strUserName, strUpdateTime, strLoginIP, newPWD});
        }
        return bReturn;
    }

    /** 新密码是否符合规则
    *@param strUserID 用户ID
    *@param strNewPWD:输入的新密码
    *@param strEncryptNewPWD:加密新密码
    *@return 返回提示信息
    */
    public String checkNewPWD(String strUserID, String strNewPWD, String strEncryptNewPWD) {
        // Only the rule row with KeyID '1' is read; if it is missing, every flag stays "" so no
        // check applies and the success message is returned.
        String strSQL = "select * from dic_pwdrule where KeyID='1' ";
        List<Record> list = Db.find(strSQL);
        String strMakePWDFlag = "";// 是否制定安全密码策略
        String strMakeCapitalFlag = "";// 是否包含大写字母
        String strMakeNumberFlag = "";// 是否包含数字
        String strMakeSignFlag = "";// 是否包含特殊符号
        String strMakeEightFlag = "";// 是否不小于8位长度
        String strUsePWDFlag = "";// 是否使用历史密码
        String strUseHisStopFlag = "";// 保存最近密码不能再使用
        String strReturnInfo = "验证成功";

        for (Record re : list) {
            strMakePWDFlag = re.getStr("MakePWDFlag");
            strMakeCapitalFlag = re.getStr("MakeCapitalFlag");
            strMakeNumberFlag = re.getStr("MakeNumberFlag");
            strMakeSignFlag = re.getStr("MakeSignFlag");
            strMakeEightFlag = re.getStr("MakeEightFlag");
            strUsePWDFlag = re.getStr("UsePWDFlag");
            strUseHisStopFlag = re.getStr("UseHisStopFlag");
        }

        // Each failing check overwrites the message, so only the last failure is reported: "abc"
        // with the capital-letter and length rules on returns the length message.
        if (strMakePWDFlag.compareTo("true") == 0) {// 严格按照密码制订原则制定密码
            if (strMakeCapitalFlag.compareTo("true") == 0) {// 密码包含大写字母
                String regex = "[A-Z]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(strNewPWD);
                if (!m.find()) {
                    strReturnInfo = "新密码需要包含大写字母，请重新设置！";
                }
            }

            if (strMakeNumberFlag.compareTo("true") == 0) {// 密码包含数字
                String regex = "[0-9]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(strNewPWD);
                if (!m.find()) {
                    strReturnInfo = "新密码需要包含数字，请重新设置！";
                }
            }

            if (strMakeSignFlag.compareTo("true") == 0) {// 密码包含特殊符号
                // The class mixes ASCII and full-width punctuation, and any one of these
                // characters satisfies the rule.
                String regex = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(strNewPWD);
                if (!m.find()) {
                    strReturnInfo = "新密码需要包含特殊符号，请重新设置！";
                }

            }

            if (strMakeEightFlag.compareTo("true") == 0) {// 密码长度不小于8位
                if (strNewPWD.length() < 8) {
                    strReturnInfo = "新密码长度不够八位，请重新设置！";
                }
            }
        }

        // The history check runs whether or not the strict policy flag is on, compares the
        // encrypted form, and, being last, overrides any rule message.
        if (strUsePWDFlag.compareTo("true") == 0 && strUseHisStopFlag.compareTo("true") == 0) {// 密码不能重复并且保存最近密码不允许使用
            String strSQL1 = "select * from t_historypwd where UserID=? and UserPWD=?";
            List<Record> list1 = Db.find(strSQL1, new Object[]{strUserID, strEncryptNewPWD});

            if (list1.size() > 0) {
                strReturnInfo = "该密码以前被用过，请重新设置！";
            }
        }

        return strReturnInfo;

    }
}
