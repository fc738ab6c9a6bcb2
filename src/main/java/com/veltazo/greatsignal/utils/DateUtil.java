/*
 * Formats epoch milliseconds with SimpleDateFormat, and shifts or compares times through Calendar,
 * both in the device's default time zone and locale. The int helpers each call formatDate with a
 * fixed numeric pattern and parse the text, so they share its fallback and failure behaviour.
 */
package com.veltazo.greatsignal.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * @Class: DateUtil
 */

public class DateUtil {

    /**
     * 获取格式化的时间
     * @param format    null: yyyy-MM-dd HH:mm:ss
     */
    public static String formatDate(long milliseconds, @Nullable String format) {
        // A null or empty format falls back to the full date-time pattern. A malformed pattern
        // makes the constructor below throw IllegalArgumentException, which this method does not
        // catch.
        String dateFormat = TextUtils.isEmpty(format) ? "yyyy-MM-dd HH:mm:ss" : format;
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String strDate = "";
        try {
            // The long is boxed, and SimpleDateFormat accepts a Number as epoch milliseconds. If
            // formatting fails, the empty string is returned.
            strDate = sdf.format(milliseconds);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * 获取当前系统的年份
     *
     * @return yyyy
     */
    public static int getCurrentYear() {
        int year = 0;
        try {
            String yearStr = formatDate(System.currentTimeMillis(), "yyyy");
            // If formatDate returned an empty string, parseInt throws and the method returns 0.
            year = Integer.parseInt(yearStr);
        } catch (Exception e) {
        }
        return year;
    }

    /**
     * 获取当前系统的年月
     *
     * @return yyyyMM
     */
    public static int getCurrentYearMonth() {
        int yearMonth = 0;
        try {
            String result = formatDate(System.currentTimeMillis(), "yyyyMM");
            // The value is year*100 + month.
            yearMonth = Integer.parseInt(result);
        } catch (Exception e) {
        }
        return yearMonth;
    }

    /**
     * 获取当前系统的yyyyMMdd
     *
     * @return yyyyMMdd
     */
    public static int getCurrentDate() {
        int date = 0;
        try {
            String result = formatDate(System.currentTimeMillis(), "yyyyMMdd");
            // The value is year*10000 + month*100 + day, so these ints compare in calendar order.
            date = Integer.parseInt(result);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 获取yyyyMMdd
     *
     * @param milliseconds 时间参数，单位：毫秒
     * @return yyyyMMdd
     */
    public static int getDateAsInt(long milliseconds) {
        int date = 0;
        try {
            String result = formatDate(milliseconds, "yyyyMMdd");
            date = Integer.parseInt(result);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 判断超期时间是否在指定日期之前
     * <p/>
     * 把time加上指定field的增减值，再看该时间是否在现在时间之前；field或fieldCount为-1时不做加减
     *
     * @param time       时间参数，单位：毫秒
     * @param field      指定的field增减, eg: Calendar.YEAR、Calendar.MONTH
     * @param fieldCount 增减值
     * @return true:overdue, false:validity
     */
    public static boolean isOverdueAfter(long time, int field, int fieldCount) {
        // Zero is treated as unset and never overdue.
        if (time == 0) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        Calendar by = Calendar.getInstance();

        if ((field != -1 && fieldCount != -1)) {
            cal.setTimeInMillis(time);
            // Calendar is lenient by default, so an out-of-range value rolls over. Month 11
            // (December) plus 2 gives 13, which becomes February of the next year.
            cal.set(field, cal.get(field) + fieldCount);

            by.setTimeInMillis(System.currentTimeMillis());
            return cal.before(by);
        } else {
            return cal.before(by);
        }
    }

    public static boolean isBeforeNow(long time) {
        // Zero counts as already past here, the opposite of isOverdueAfter.
        if (time == 0) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        Calendar by = Calendar.getInstance();

        cal.setTimeInMillis(time);
        by.setTimeInMillis(System.currentTimeMillis());
        return cal.before(by);
    }

    /**
     * @return 输入时间删减后的返回
     */
    public static long addCalendarField(long time, int field, int fieldCount) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // A negative fieldCount subtracts. With lenient rollover, day-of-month 1 minus 1 becomes
        // the last day of the previous month.
        cal.set(field, cal.get(field) + fieldCount);
        return cal.getTimeInMillis();
    }
}
