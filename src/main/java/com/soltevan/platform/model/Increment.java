/*
 * Hands out sequential integers per idtype from table t_increment. getID reads the stored value
 * and, when no row exists yet, first saves one starting at 1. It then adds one in the database.
 * The method is synchronized on the instance it is called on, normally the shared dao.
 */
package com.soltevan.platform.model;

import com.soltevan.core.tablebind.TableBind;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;

/**
 * 数字递增值
 */
@TableBind(tableName = "t_increment",pkName="IDType")
public class Increment extends Model<Increment> {
	public static final Increment dao = new Increment();
	
	//获取ID增加后的值，同一时间只发一个
	public synchronized int getID(String idtype) {
		Increment obj = dao.findFirst("select * from t_increment where idtype=?",new Object[]{idtype});
		
		if (obj == null) {
			obj = new Increment();
			obj.set("idType", idtype).set("idvalue", 1);
			obj.save();
		}
		
        // The value read before the increment is returned. A new type gives 1 and leaves the row
        // at 2, and the next call gives 2 and leaves 3.
        int idValue = obj.getNumber("idvalue").intValue();
        Db.update("update t_increment set idvalue=idvalue+1 where idtype=?",new Object[]{idtype});

        return idValue;
    }
	
}
