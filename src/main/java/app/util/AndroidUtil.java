/*
 * Static helpers for Android screen metrics, yyyy-MM-dd date arithmetic, number parsing and
 * formatting, mapping a content URI to a file path, merging JSON, hiding the soft keyboard and
 * deleting files by age. The methods share no state, and each call builds its own formatter,
 * calendar or cursor. getRealPathFromUri picks a lookup by API level, and every database lookup
 * ends in queryDataColumn, which reads one column from the first row. formatDouble and
 * formatDecimalString both go through formatBigDecimal, which formats with US symbols and then
 * hands the text to trimTrailingZeros.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtil {

    /**
     * Looks up the platform dimen "navigation_bar_height" by name and returns it whether or not a
     * bar is shown, so callers can pair it with hasNavigationBar; if the name is missing, the id
     * is 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(id);
    }

    public static int daysBetween(String startTime, String endTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        // Both dates are parsed as UTC midnights, so the difference is a whole multiple of
        // 86,400,000 ms with no daylight-saving shift. Two dates two days apart give 2, reversed
        // they give -2, and text that cannot be parsed prints a trace and gives 0.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long between_days = (simpleDateFormat.parse(endTime).getTime() - simpleDateFormat
                    .parse(startTime).getTime()) / (1000 * 60 * 60 * 24);
            return (int) between_days;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String formatDouble(double num) {
        // The BigDecimal holds the exact binary value of the double, so 2.5 gives "2.5" and 3.0
        // gives "3", but 1.005, stored slightly below 1.005, gives "1".
        BigDecimal bigDecimal = new BigDecimal(num);
        return formatBigDecimal(bigDecimal, 2);
    }

    /** The number in text; empty text, or text that is not a number such as a lone "." or "-", gives fallback. */
    public static double parseDouble(String text, double fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The whole number in text; empty text, or text that is not one such as "." or "2.5", gives fallback. */
    public static int parseInt(String text, int fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Whether text reads as a number, as Double.valueOf takes it. */
    public static boolean isNumber(String text) {
        // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
        // "Infinity", so these count as numbers; null text throws NullPointerException, which is
        // not caught here.
        try {
            Double.valueOf(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getDateAfterDays(int daysAgo) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date1 = new Date();
        Date date2 = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int day = calendar.get(Calendar.DATE);
        // The calendar is lenient, so a day past the month's end rolls into the next month and a
        // negative offset goes back. Day 30 plus 5 in a 30-day month gives day 5 of the next
        // month. The result is formatted in the default time zone.
        calendar.set(Calendar.DATE, day + daysAgo);
        try {
            date2 = dateformat.parse(dateformat.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateformat.format(date2);
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // API 19 is the first level with DocumentsContract; older versions query the _data column
        // of the URI directly.
        if (Build.VERSION.SDK_INT >= 19) {
            return getPathKitKat(context, contentUri);
        } else {
            return getPathLegacy(context, contentUri);
        }
    }

    /**
     * 获取实际文件路径
     */
    private static String getPathLegacy(Context context,
                                        Uri uri) {
        return queryDataColumn(context, uri, null, null);
    }

    /**
     * 获取实际文件路径
     */
    @SuppressLint("NewApi")
    private static String getPathKitKat(Context context,
                                        Uri uri) {
        String filePath = null;
        // Document URIs from providers other than the media and downloads providers match no
        // branch and give null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Media documents are looked up in the video or audio table by type prefix, else images.
            if (isMediaDocument(uri)) {
                // MediaStore (and general)
                String id = docId.split(":")[1];
                // A document id such as "video:42" splits into type "video" and row id "42", which
                // the selection binds to the ? placeholder.
                String type = docId.split(":")[0];
                Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The _ID column name is the same in the image, video and audio tables, so the
                // images constant serves all three.
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                filePath = queryDataColumn(context, mediaUri, selection, selectionArgs);
            } else if (isDownloadsDocument(uri)) {
                // DownloadsProvider
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                // The downloads document id is parsed as a number and appended as a row id; an id
                // that is not numeric throws NumberFormatException out of this method.
                filePath = queryDataColumn(context, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //MediaStore (and general)
            filePath = queryDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            // File
            filePath = uri.getPath();
        }
        // Null when no branch matched or when the query found no row.
        return filePath;
    }

    /**
     * 查询指定的Uri
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only the MediaStore DATA column of the first row is read. Any exception from the query
        // is swallowed and gives null, and the cursor is closed in finally on every path.
        String column = MediaStore.Images.Media.DATA;
        String result = null;
        Cursor cursor = null;
        String[] projection = { column };
        try {
            cursor = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(column_index);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param dateString 日期字符串
     * @param days       偏差天数
     */
    public static String addDaysToDate(String dateString, int days) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date1;
        Date date2 = null;
        try {
            // Text that does not parse as yyyy-MM-dd falls back to the current time, so bad input
            // gives today plus days.
            date1 = dateformat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            date1 = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int day = calendar.get(Calendar.DATE);
        // Lenient rollover: day 28 plus 5 in a 30-day month gives day 3 of the next month.
        calendar.set(Calendar.DATE, day + days);
        try {
            date2 = dateformat.parse(dateformat.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateformat.format(date2);
    }

    public static JSONObject mergeJson(JSONObject json, JSONObject target) throws JSONException {
        // Every key of target is copied into json as its string form, so 5 becomes "5" and a
        // nested object becomes its JSON text. Existing keys are overwritten, and json itself is
        // changed and returned.
        Iterator it = target.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            json.put(key, target.optString(key));
        }
        return json;
    }

    /**
     * 去掉软键盘
     */
    public static void disableSoftInputOnFocus(EditText editText) {
        try {
            // The method is looked up by reflection; where it is absent the exception is swallowed
            // and the keyboard behaves as before. Passing false keeps the keyboard from opening on
            // focus.
            Method setShowSoftInputOnFocus = EditText.class
                    .getMethod("setShowSoftInputOnFocus", boolean.class);
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(editText, false);
        } catch (Exception e) {
        }
    }

    /**
     * 删除指定路径下目录或文件
     */
    public static void deleteExpiredFiles(String directoryPath) {
        File file = new File(directoryPath);      // 得到该目录下的所有文件
        // listFiles gives null when the path is not a readable directory, and then nothing is
        // deleted.
        File[] files = file.listFiles();
        if (files != null) {
            long currentTimeMillis = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            String current = dateFormat.format(new Date(currentTimeMillis));
            // 2,592,000,000 ms is 30 × 86,400,000, the thirty days named below.
            long thirtyDaysTimeMillis = 2592000000L;

            for (File f : files) {
                try {
                    // 距现在30天以上的删除
                    if (f.lastModified() < currentTimeMillis - thirtyDaysTimeMillis) {
                        // Only direct entries are checked. File.delete does not recurse, so a
                        // directory is removed only when it is empty, and a false return is
                        // ignored.
                        f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 删除指定路径下目录或文件
     */
    public static void deleteFilesOlderThan(String directoryPath, long keepMilliSeconds) {
        File file = new File(directoryPath);      // 得到该目录下的所有文件
        File[] files = file.listFiles();
        if (files != null) {
            long currentTimeMillis = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String current = dateFormat.format(new Date(currentTimeMillis));
            for (File f : files) {
                try {
                    // 超过保留时长的删除
                    if (f.lastModified() < currentTimeMillis - keepMilliSeconds) {
                        f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 检测Android手机是否有底部状态栏<br />
     * 标准的android应用workspace高度是highth-statusBarHeight-titleHeight。<br />
     * 但是在某些特殊情况下，比如android模拟器上，采取的是highth-statusBarHeight-titleHeight- softButtonsBarHeight。<br />
     * 即有些android设备上有底部的虚拟button工具条。此时，工作区域的高度需要再减去softButtonsBarHeight。<br />
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // Starts from the platform boolean config_showNavigationBar, or false when that resource
        // is missing.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The reflected SystemProperties.get is static, so the receiver is ignored. A value of
            // "1" forces no bar, "0" forces a bar, and any other value or a reflection failure
            // keeps the resource result.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }


    /**
     * 格式化高精度数字
     */
    public static String formatDecimalString(String decimalString) {
        if (TextUtils.isEmpty(decimalString)) {
            return "";
        }
        // new BigDecimal(String) keeps the exact decimal and throws NumberFormatException on text
        // that is not a number. Rounding is DecimalFormat's default half-even, so "12.345" gives
        // "12.34".
        return formatBigDecimal(new BigDecimal(decimalString), 2);
    }

    /**
     * @param scale 小数位
     */
    public static String formatBigDecimal(BigDecimal bigDecimal, int scale) {
        if (bigDecimal == null) {
            return "";
        }
        String format = "";
        // Scale 2 builds "##0.##" and scale 0 builds "##0", which gives whole numbers. With no
        // comma in the pattern there is no grouping, and Locale.US makes the separator ".", which
        // trimTrailingZeros looks for.
        if (scale > 0) {
            format = format + ".";
            for (int i = 0; i < scale; i++) {
                format = format + "#";
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat("##0" + format, new DecimalFormatSymbols(Locale.US));
        String re = decimalFormat.format(bigDecimal);
        return trimTrailingZeros(re);
    }

    /**
     * 验证字符串是否是纯数字组合
     */
    public static boolean isDigitsOnly(String str) {
        // matches needs the whole string to be digits, so "" gives true and "12a" gives false;
        // null throws NullPointerException.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            //不是纯数字
            return false;
        }
        return true;
    }

    public static boolean startsWithDigit(String str) {
        // ".*" does not cross line breaks, so "1\nabc" gives false even though it starts with a
        // digit.
        boolean isMatch = str.matches("^\\d+.*");
        return isMatch;
    }

    /**
     * 去掉字符串末尾的多于0
     */
    public static String trimTrailingZeros(String numString) {
        // Only text with a "." after the first character is trimmed, so "100" stays as it is.
        // "1.500" becomes "1.5", and "2.00" becomes "2." and then "2".
        if (numString.indexOf(".") > 0) {
            numString = numString.replaceAll("0+?$", "");
            numString = numString.replaceAll("[.]$", "");
        }
        return numString;
    }
}
