/*
 * Checks the licence file under the web root. Its lines are joined and decrypted with the embedded
 * public key. The resulting JSON gives a user limit and an expiry date, which are compared with
 * the current online session count and today's date.
 */
package com.soltevan.platform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soltevan.core.MyUtil;
import com.soltevan.interceptor.SessionContext;
import com.jfinal.kit.PathKit;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 正版认证的封装，直接获得有没过期，和人数标志位
 *
 */
public class LicenseUtil
{
    //系统公钥
    private static String pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEAILhjxwM3+RS6L8" +
                                   "BSu1svebgtOj3Om1rJZRfGaSlRza0EML8aLsyxw9vTIf0tl5ANDIAVsxbfYl50gEtNcO3V" +
                                   "+SzwVi32bZy/3Y0Zby8HHI1JEkQlhruWGy6q3eHzT0xvvBLe4G23hf1UCCglsPxcEbLCefO" +
                                   "nC4wJ35iRB0SVwIDAQAB";
    /**
     * 验证合法性
     * @return 0:合法性  1:系统登录用户超出数量  2:系统超出授权时间
     */
    public static int verify()
    {
        int ok = 0;
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(PathKit.getWebRootPath()+"/license.txt"));
            String license = "";
            String tempString = "";
            // Lines are joined with no separator, so a licence wrapped over several lines is read
            // as one continuous string.
            while ((tempString = reader.readLine()) != null)
            {
                license += tempString;
            }
            reader.close();
            //解析license
            String info2 = RSAUtils.decByPub(license, pubKey);
            JSONObject obj = JSON.parseObject(info2);
            int userNumber = obj.getIntValue("UserNumber");
            // ExpiryDate stays as text and is compared lexicographically with MyUtil.getDate(),
            // which orders correctly only when both strings share one fixed-width format.
            String expiryDate = obj.getString("ExpiryDate");

            int online = SessionContext.getInstance().getCount();  //在线人数
            // The user limit is checked first, so a licence that is both over its user count and
            // expired reports 1.
            if(userNumber < online) ok = 1;
            else if((expiryDate.compareTo(MyUtil.getDate())) < 0)  ok = 2;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ok;
    }

    public static void main(String[] args)
    {
       LicenseUtil.verify();
    }
}
