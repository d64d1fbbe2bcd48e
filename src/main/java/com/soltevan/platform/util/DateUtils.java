/*
 * Date helpers built on SimpleDateFormat. They format the current date or time, parse a string to
 * epoch milliseconds, and count whole days between two yyyy-MM-dd dates. The day count pads both
 * dates with a fixed time and parses them through the single-argument getTime. A new formatter is
 * made on every call, so no formatter state is shared between threads.
 */
package com.soltevan.platform.util;

import com.jfinal.kit.StrKit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static final long TOP_SORTID = 3000000000000L;

    /**
     * 获得当前日期时间，格式为：yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }
    /**
     * 获得当前日期，格式为：yyyy-MM-dd
     */
    public static String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }
    /**
     * 获得当前日期，自定义格式
     */
    public static String getDate(String strDateFormat) {
        SimpleDateFormat df = new SimpleDateFormat(strDateFormat);
        return df.format(new Date());
    }
    /**
     * 把字符串按格式解析为毫秒数，解析失败返回0
     * @param strFormat 如：yyyy-MM-dd HH:mm:ss，为空时使用该格式
     * @param strDate 如：2019-11-20 00:00:01
     * @return long 如：1574608419000
     */
    public static long getTime(String strFormat,String strDate){
        long lResult =0;
        if(StrKit.isBlank(strFormat)){//默认格式
            strFormat = "yyyy-MM-dd HH:mm:ss";
        }
        // Parsing uses the JVM default time zone, so the same string gives different millisecond
        // values in different zones.
        SimpleDateFormat df = new SimpleDateFormat(strFormat);
        try {
            lResult = df.parse(strDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lResult;
    }
    /**
     * 计算两个日期相差多少天
     * @param strBeginDate 如：yyyy-MM-dd
     * @param strEndDate 如：yyyy-MM-dd
     * @return int 如：2
     */
    public static int getTwoDateNum(String strBeginDate,String strEndDate){
        //补上固定的时间部分以便按默认格式解析
        strBeginDate=strBeginDate+" 00:00:01";
        strEndDate=strEndDate+" 00:00:01";
        //结束日期 - 开始日期
        long lBeginDate = getTime(strBeginDate);
        long lEndDate = getTime(strEndDate);
        // Integer division truncates toward zero: 2019-11-20 to 2019-11-22 gives 172800000 /
        // 86400000 = 2, and the reversed pair gives -2.
        long lResult = (lEndDate-lBeginDate)/(1000*60*60*24);
        String strResult = String.valueOf(lResult);
        // Narrows the long to an int through its decimal text; a value outside the int range would
        // make parseInt throw NumberFormatException.
        int iResult = Integer.parseInt(strResult);
        return iResult;
    }
    /**
     * Uses the default yyyy-MM-dd HH:mm:ss pattern, because StrKit.isBlank treats the null format
     * as blank.
     */
    public static long getTime(String strDate){
        return getTime(null,strDate);
    }
    /**
     * Manual demo that prints one fixed instant as formatted text and one parsed string as
     * milliseconds.
     */
    public static void main(String[] args) {
        Date d = new Date(2500000000000L);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(df.format(d));
        try {
            long lTime=df.parse("2050-10-01 00:00:00").getTime();
            System.out.println(lTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
