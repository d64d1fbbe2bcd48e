/*
 * Turns a jqGrid advanced-search filter given as JSON into a parameterised SQL condition. Gson
 * fills the nested Group and Rule objects. groupSQL then recursively renders each group as a
 * bracketed expression joined by its AND or OR. Each value is appended to the caller's paras list
 * in the same order as its ? placeholder, so the returned fragment and the list must be used
 * together.
 */
package com.soltevan.platform.util;

import com.google.gson.Gson;

import java.util.List;

public class JQGridUtil {
    /**
     * The names must match the jqGrid operator codes exactly: rules are mapped with Op.valueOf,
     * which throws IllegalArgumentException for an unknown or differently cased code and
     * NullPointerException for null.
     */
    private enum Op {
        eq, ne, lt, le, gt, ge, bw, bn, in, ni, ew, en, cn, nc
    }

    /**
     * Gson fills the fields by reflection from the JSON keys field, op and data; there are no
     * setters.
     */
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

    /**
     * A group holds its own rules and nested groups, all joined by groupOp; either array may be
     * absent from the JSON.
     */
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

    private static String groupSQL(Group group, List<Object> paras) {
        String strSQL = "";

        //组间关系只允许AND或OR
        String groupOp = "OR".equalsIgnoreCase(group.getGroupOp()) ? "OR" : "AND";
        Rule[]  rules= group.getRules() == null ? new Rule[0] : group.getRules();
        for(int i=0;i<rules.length;i++) {
            if(i>0){
                strSQL = strSQL+ " " + groupOp + " ";
            }
            Rule rule=rules[i];
            String field=rule.getField();
            String op=rule.getOp();
            String data=rule.getData();
            //字段只允许字段名，值以参数传入
            if(field == null || !field.matches("[\\w.]+")){
                throw new IllegalArgumentException("filter field: " + field);
            }
            Op searchOp = Op.valueOf(op);
            //按jqGrid的搜索操作符拼接条件
            switch (searchOp) {
                case eq:
                    strSQL = strSQL+ " " + field + " = ?";
                    paras.add(data);
                    break;
                case ne:
                    strSQL = strSQL+ " " + field + " <> ?";
                    paras.add(data);
                    break;
                case cn:
                    strSQL = strSQL+ " " + field + " like ?";
                    // cn wraps the value in % on both sides, ew puts % only in front and bw puts
                    // it only after.
                    paras.add("%" + data + "%");
                    break;
                case nc:
                    strSQL = strSQL+ " " + field + " not like ?";
                    paras.add("%" + data + "%");
                    break;
                case lt:
                    strSQL = strSQL+ " " + field + " < ?";
                    paras.add(data);
                    break;
                case le:
                    strSQL = strSQL+ " " + field + " <= ?";
                    paras.add(data);
                    break;
                case gt:
                    strSQL = strSQL+ " " + field + " > ?";
                    paras.add(data);
                    break;
                case ge:
                    strSQL = strSQL+ " " + field + " >= ?";
                    paras.add(data);
                    break;
                case in:
                    strSQL = strSQL+ " " + field + " in (?)";
                    paras.add(data);
                    break;
                case ni:
                    strSQL = strSQL+ " " + field + " not in (?)";
                    paras.add(data);
                    break;
                case ew:
                    strSQL = strSQL+ " " + field + " like ?";
                    paras.add("%" + data);
                    break;
                case en:
                    strSQL = strSQL+ " " + field + " not like ?";
                    paras.add("%" + data);
                    break;
                case bw:
                    strSQL = strSQL+ " " + field + " like ?";
                    paras.add(data + "%");
                    break;
                case bn:
                    strSQL = strSQL+ " " + field + " not like ?";
                    paras.add(data + "%");
                    break;
            }
        }
        //下级条件组按本组的关系拼接
        Group[] groups=group.getGroups();
        if(groups!=null){
            for(int i=0;i<groups.length;i++){
                String groupSQL=groupSQL(groups[i], paras);
                if(groupSQL.length()>0){
                    // Nested groups are joined with this group's operator, and an empty child is
                    // skipped. Example: AND rules a, b with a child OR group of c, d gives "( a =
                    // ? AND  b = ? AND ( c = ? OR  d = ?))", with paras in the order a, b, c, d.
                    strSQL = strSQL.length()>0 ? strSQL+ " " + groupOp + " " + groupSQL : groupSQL;
                }
            }
        }

        // An empty group returns "" instead of "()", so parents and json2sql can skip it.
        return strSQL.length()>0 ? "("+strSQL+")" : "";

    }
    /**
     * 把json字符串转换为sql，条件值按顺序加入paras
     *
     * @param json
     * @param paras
     * @return
     */
    public static String json2sql(String json, List<Object> paras) {
        Gson gson = new Gson();
        Group first = gson.fromJson(json, Group.class);

        String sql=groupSQL(first, paras);

        // The leading " and " lets the fragment be appended after an existing WHERE clause; an
        // empty filter adds nothing.
        return sql.length()>0 ? " and "+sql : "";
    }
}
