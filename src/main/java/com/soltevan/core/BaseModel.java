/*
 * Lets an ActiveRecord model find its own table from its type argument, read every row of it, and
 * read integer attributes leniently.
 */
package com.soltevan.core;

import com.jfinal.plugin.activerecord.Model;
import com.jfinal.plugin.activerecord.TableMapping;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;

/**
 * 带泛型的超类Model,任何业务Model继承于BaseModel,必须带上具体的实体类名，用来取值操作
 * 用法如:id= new CntPsjlmbZjdjbxb().getInt("id");
 */
public class BaseModel<M extends Model>  extends Model<M>{
	private static final long serialVersionUID = 3429405444570287308L;
	public Class<M> getClazz() {  
		Type t = getClass().getGenericSuperclass();  
		Type[] params = ( (ParameterizedType) t ).getActualTypeArguments();  
		return (Class<M>) params[0];  
	}
	public String getTableName(){
		String strTable = TableMapping.me().getTable(getClazz()).getName();
		return strTable;
	}
	public  List<M> findAll() {
		return find("select * from "+getTableName());
	}
    @Override
    public Integer getInt(String attr) {
		// A missing or null attribute reads as 0.
		Object val = super.getAttrs().get(attr);//super -->Model;
		val=val==null?new Integer(0):val;
		int iVal;
		if(val instanceof Integer){
			iVal = ((Integer)val).intValue();
		}else{
			// Long and BigDecimal values are narrowed with intValue, so BigDecimal 12.7 gives 12;
			// any other type throws ClassCastException.
			if (val instanceof Long )
				iVal = ((Long)val).intValue();
			else
				iVal = ((BigDecimal)val).intValue();
		}
		return iVal;        
    }
}
