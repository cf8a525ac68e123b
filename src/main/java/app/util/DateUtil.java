package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.obnovia.srv.messaging.StringRes;

public class DateUtil {

    /**
     * Divides by 60,000, so both arguments are read as milliseconds: 120000 and 300000 give 3. The
     * division is done on the long values before the int cast, so inputs above Integer.MAX_VALUE
     * are not cut to 32 bits.
     */
    public static int minuteDiff(long timeFromInSeconds, long timeToInSeconds) {
        int fromTime = (int) (timeFromInSeconds / (60 * 1000));
        int toTime = (int) (timeToInSeconds / (60 * 1000));
        return toTime - fromTime;
    }

    /**
     * 获取本日起始时刻(秒)
     */
    public static long getTodayStartSeconds() {
        final Date date = new Date();
        // Millis shifted by 28,800,000 (8 h), mod 86,400,000, is the time since midnight in a
        // zone eight hours ahead of UTC; subtracting it gives that midnight, whatever the device
        // time zone is.
        return (date.getTime() - (date.getTime() + 28800000L) % 86400000L) / 1000L;
    }

    public static String getDateDaysAgo(int day) {
        Calendar calendar = Calendar.getInstance();
        int Day = calendar.get(Calendar.DAY_OF_YEAR);
        // Calendar is lenient, so a result below 1 rolls into the previous year: day 3 minus 5
        // lands on December 29 of the year before.
        calendar.set(Calendar.DAY_OF_YEAR, Day - day);
        Date date = calendar.getTime();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateAfterDays = dateformat.format(date);
        Log.e(null, dateAfterDays);
        return dateAfterDays;
    }

    /**
     * 格式化器离当前日期的偏差天数
     *
     * @param daysAgo 偏差天数
     * @param pattern 日期格式化模板
     */
    public static String formatDateAfterDays(int daysAgo, String pattern) {
        SimpleDateFormat dateformat = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date1 = new Date();
        Date date2 = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int day = calendar.get(Calendar.DATE);
        // The offset is added, so positive values move forward. Lenient rollover handles month
        // ends: day 30 plus 5 in a 31-day month gives day 4 of the next month.
        calendar.set(Calendar.DATE, day + daysAgo);
        try {
            date2 = dateformat.parse(dateformat.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateformat.format(date2);
    }

    /**
     * 格式化秒为时间字符串
     *
     * @param seconds 秒数
     * @param pattern 日期格式化模板
     */
    public static String formatSecondsTime(long seconds, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Seconds are scaled to milliseconds here.
        calendar.setTimeInMillis(seconds * 1000);
        return formatDate(calendar.getTime(), pattern);
    }

    /**
     * 格式化消息的时间
     */
    public static String formatChatTime(Context context, long timeInMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String today = dayFormat.format(new Date());
        String day = dayFormat.format(new Date(timeInMillis));
        String pattern;
        if (day.equals(today)) {
            // Without a context the literal patterns below are used, so formatting still works
            // outside the resource system.
            if (context != null) {
                pattern = context.getString(StringRes.jintian_hhmm);
            } else {
                pattern = "今天 HH:mm";
            }
            return formatMillis(pattern, timeInMillis);
        }
        // One day in milliseconds. The check compares yesterday's calendar date, not a 24-hour
        // window.
        long dayMillis = 86400000;
        String yesterday = dayFormat.format(new Date(currentTimeMillis - dayMillis));
        if (day.equals(yesterday)) {
            if (context != null) {
                pattern = context.getString(StringRes.zuotian_hhmm);
            } else {
                pattern = "昨天 HH:mm";
            }
            return formatMillis(pattern, timeInMillis);
        }
        // The year comes from today's date, so the cutoff is January 1 of the current year.
        String yearStart = today.substring(0, 4) + "0101";
        // Kept only when the parse below fails.
        long yearStartMillis = 1546272000000L;
        try {
            yearStartMillis = dayFormat.parse(yearStart).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (timeInMillis > yearStartMillis) {
            if (context != null) {
                pattern = context.getString(StringRes.mmyueddri_hhmm);
            } else {
                pattern = "MM月dd日 HH:mm";
            }
        } else {
            if (context != null) {
                pattern = context.getString(StringRes.nian_yue_ri_shi_fen);
            } else {
                pattern = "yyyy-MM-dd HH:mm";
            }
        }
        return formatMillis(pattern, timeInMillis);
    }

    public static String formatNow(String pattern) {
        Date time = new Date();
        return formatDate(time, pattern);
    }

    /**
     * 格式化时间毫秒为时间字符串
     *
     * @param pattern    时间格式
     * @param timeMillis 时间毫秒
     */
    public static String formatMillis(String pattern, long timeMillis) {
        // A null or empty pattern falls back to full date and time.
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(new Date(timeMillis));
    }

    /**
     * 格式化日期
     *
     * @param date    时间
     * @param pattern 模板
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // An invalid pattern makes the constructor throw. It is logged and "" is returned, the
        // same as for a null date.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            LogUtil.printError(e);
            return "";
        }
    }

    /**
     * 获取明日起始时刻(秒)
     */
    public static long getTomorrowStartSeconds() {
        final Date date = new Date();
        // Equals getTodayStartSeconds plus 86,400 s.
        return (date.getTime() - (date.getTime() + 28800000L) % 86400000L + 86400000L) / 1000L;
    }

    public static long getTodayStartMillis() {
        TimeZone tz = TimeZone.getDefault();
        long currentTimeMillis = System.currentTimeMillis();
        // The remainder after adding the zone offset is the time since local midnight. Only the
        // zone's standard offset is used; daylight saving is not applied.
        return currentTimeMillis - (currentTimeMillis + tz.getRawOffset()) % (1000 * 60 * 60 * 24);
    }

}
