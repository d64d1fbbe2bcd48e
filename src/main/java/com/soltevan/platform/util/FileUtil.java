/*
 * Deletes attachment files under the web root together with their t_webfile rows. Rows are chosen
 * by info id, by column plus site, or by site. Each bulk method walks the matching rows and
 * deletes the file named by RealPath through deleteFile. It removes the row only when that file
 * deletion succeeded, and returns how many rows it removed.
 */
package com.soltevan.platform.util;

import com.jfinal.kit.PathKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.io.File;
import java.util.List;

public class FileUtil {
    /**
     * 删除文件
     * @param strFilePathAndName
     * @return
     */
    public boolean deleteFile(String strFilePathAndName){
        boolean bValue=false;
        String strRootPath=PathKit.getWebRootPath();
        // RealPath is appended directly to the web root path with no separator added.
        File f1 = new File(strRootPath + strFilePathAndName);  //输入要删除的文件位置
        // File.delete returns false for a missing file, a non-empty directory or a permission
        // failure, and the caller sees only that false.
        bValue =  f1.delete();//删除文件
        return bValue;
    }

    /**
     * 删除信息的所有附件
     *
     * @param strWebKeyID infoID
     */
    public int deleteWebInfoFile(String strWebKeyID) {
        int iReturnValue = 0;
        List<Record> list = Db.find("SELECT * FROM t_webfile   where WebKeyID=?  ", strWebKeyID);//查找文件
        for (int i = 0; i < list.size(); i++) {
            String strKeyID = list.get(i).getStr("KeyID");
            String strRealPath = list.get(i).getStr("RealPath");
            //如果删除成功
            boolean bValue = deleteFile(strRealPath);
            if (bValue) {
                int iValue = Db.update("delete from t_webfile where KeyID= ?", strKeyID);//删除文件记录
                if (iValue > 0) {
                    // Counts only rows actually removed; if the file is deleted but the row delete
                    // affects nothing, the file is gone but not counted.
                    iReturnValue = iReturnValue + 1;
                }

            }

        }
        return iReturnValue;
    }

    /**
     * 删除指定栏目下的所有附件
     *
     * @param strColumnID
     * @param strSiteID
     */
    public int deleteColumnInfoFile(String strColumnID, String strSiteID) {
        int iReturnValue = 0;
        // Same file-then-row deletion as deleteWebInfoFile, limited to rows that match both the
        // column and the site.
        List<Record> list = Db.find("SELECT * FROM t_webfile   where  ColumnID=? and SiteID=?  ", strColumnID, strSiteID);
        for (int i = 0; i < list.size(); i++) {
            String strKeyID = list.get(i).getStr("KeyID");
            String strRealPath = list.get(i).getStr("RealPath");
            //如果删除成功
            boolean bValue = deleteFile(strRealPath);
            if (bValue) {
                int iValue = Db.update("delete from t_webfile where KeyID= ?", strKeyID);
                if (iValue > 0) {
                    iReturnValue = iReturnValue + 1;
                }

            }

        }
        return iReturnValue;
    }

    /**
     * 删除指定站点下的所有附件
     *
     * @param strSiteID 站点ID
     */
    public int deleteSiteInfoFile(String strSiteID) {
        int iReturnValue = 0;
        // Same sequence, applied to every attachment row of the site whatever its column.
        List<Record> list = Db.find("SELECT * FROM t_webfile   where SiteID=?  ", strSiteID);
        for (int i = 0; i < list.size(); i++) {
            String strKeyID = list.get(i).getStr("KeyID");
            String strRealPath = list.get(i).getStr("RealPath");
            //如果删除成功
            boolean bValue = deleteFile(strRealPath);
            if (bValue) {
                int iValue = Db.update("delete from t_webfile where KeyID= ?", strKeyID);
                if (iValue > 0) {
                    iReturnValue = iReturnValue + 1;
                }

            }

        }
        return iReturnValue;
    }

}
