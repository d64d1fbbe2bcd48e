/*
 * Orders menu Records by their BigDecimal sortid, ascending; each argument must be a Record with a
 * non-null sortid.
 */
package com.soltevan.core;

import com.jfinal.plugin.activerecord.Record;

import java.util.Comparator;

/**
 * 菜单排序:按sortid升序
 */
public class ComparatorMenu implements Comparator{
	@Override
	public int compare(Object arg0, Object arg1) {
		Record record1 = (Record)arg0;
		Record record2 = (Record)arg1;
		int flag = record1.getBigDecimal("sortid").compareTo(record2.getBigDecimal("sortid"));
		if(flag == 0){
			return record1.getBigDecimal("sortid").compareTo(record2.getBigDecimal("sortid"));
		}else{
			return flag;
		}
	}
}
