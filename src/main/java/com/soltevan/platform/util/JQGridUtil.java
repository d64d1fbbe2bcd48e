package com.soltevan.platform.util;

import com.google.gson.Gson;

public class JQGridUtil {
    private enum Op {
        eq, ne, lt, le, gt, ge, bw, bn, in, ni, ew, en, cn, nc
    }

    public static class Rule {
        private String field;
        private String op;
        private String data;

        public String getField() {
            return field;
        }

        public String getOp() {
            return op;
        }

        public String getData() {
            return data;
        }
    }

    public static class Group {
        private String groupOp;
        private Rule[] rules;
        private Group[] groups;

        public String getGroupOp() {
            return groupOp;
        }

        public Rule[] getRules() {
            return rules;
        }

        public Group[] getGroups() {
            return groups;
        }
    }

    private static String groupSQL(Group group) {
        String strSQL = " and (";

        String groupOp = group.getGroupOp();
        Rule[]  rules= group.getRules();
        for(int i=0;i<rules.length;i++) {
            if(i>0){
                strSQL = strSQL+ " " + groupOp + " ";
            }
            Rule rule=rules[i];
            String fidle=rule.getField();
            String op=rule.getOp();
            String data=rule.getData();
            JQGridUtil.Op Op1 = JQGridUtil.Op.valueOf(op);
            //按jqGrid的搜索操作符拼接条件
            switch (Op1) {
                case eq:
                    strSQL = strSQL+ " " + fidle + " = '" + data + "'";
                    break;
                case ne:
                    strSQL = strSQL+ " " + fidle + " <> '" + data + "'";
                    break;
                case cn:
                    strSQL = strSQL+ " " + fidle + " like '%" + data + "%'";
                    break;
                case nc:
                    strSQL = strSQL+ " " + fidle + " not like '%" + data + "%'";
                    break;
                case lt:
                    strSQL = strSQL+ " " + fidle + " < '" + data + "'";
                    break;
                case le:
                    strSQL = strSQL+ " " + fidle + " <= '" + data + "'";
                    break;
                case gt:
                    strSQL = strSQL+ " " + fidle + " > '" + data + "'";
                    break;
                case ge:
                    strSQL = strSQL+ " " + fidle + " >= '" + data + "'";
                    break;
                case in:
                    strSQL = strSQL+ " " + fidle + " in ('" + data + "')";
                    break;
                case ni:
                    strSQL = strSQL+ " " + fidle + " not in ('" + data + "')";
                    break;
                case ew:
                    strSQL = strSQL+ " " + fidle + " like '%" + data + "'";
                    break;
                case en:
                    strSQL = strSQL+ " " + fidle + " not like '%" + data + "'";
                    break;
                case bw:
                    strSQL = strSQL+ " " + fidle + " like '" + data + "%'";
                    break;
                case bn:
                    strSQL = strSQL+ " " + fidle + " not like '" + data + "%'";
                    break;
            }
        }

        strSQL=strSQL+")";

        return strSQL;

    }
    /**
     * 把json字符串转换为sql
     *
     * @param json
     * @return
     */
    public static String json2sql(String json) {
        Gson gson = new Gson();
        Group first = gson.fromJson(json, Group.class);
        Group[] groups=first.getGroups();

        String sql=groupSQL(first);

        if(groups!=null && groups.length>0){
            for(int i=0;i<groups.length;i++){
                Group group=groups[i];
                sql=sql+groupSQL(group);
            }
        }
        return sql;
    }
}
