/*
 * Active-record model for table t_datadic, keyed by keyid. The shared dao instance runs its
 * queries, such as fetching the direct children of one parent row by parentid.
 */
package com.soltevan.platform.unitedic;

import com.soltevan.core.BaseModel;
import com.soltevan.core.tablebind.TableBind;

import java.util.List;

@TableBind(tableName = "t_datadic", pkName = "keyid")
public class DataDic extends BaseModel<DataDic> {
    public static final DataDic dao = new DataDic();
    /**
     * 根据parentID获取子列表
     * @param keyID
     * @return
     */
    public List<DataDic> findByParentID(String keyID){
        String strSQL="select * from t_datadic where parentid=?";
        List<DataDic> list=dao.find(strSQL,keyID);
        return list;
    }
}
