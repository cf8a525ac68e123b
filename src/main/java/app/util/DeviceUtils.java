package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;

/** Device facts sent with every request, storage paths, and small UI helpers. */
public class DeviceUtils {

    /** Taps closer together than this count as a repeat (isRapidRepeat). */
    private static final long REPEAT_MS = 500;
    /** isIntervalElapsed lets one action through per this many ms. */
    private static final long INTERVAL_MS = 1000;
    private static long lastTap;
    private static long lastAccepted;

    /** e.g. "android/14 (Pixel 7)": the part of the User-Agent after the app's own prefix. */
    public static String getUserAgent() {
        return "android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    /** The cashier id the build carries in the manifest's "cashier_id" meta-data, or "". */
    public static String getCashierId(Context context) {
        return getMetaData(context, "cashier_id");
    }

    /** The hardware serial, or "" where the platform withholds it. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerial() {
        try {
            String serial = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
            return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (Exception e) {
            return "";
        }
    }

    /** The Wi-Fi MAC address: from the wlan0 interface, else from WifiManager, else "". */
    @SuppressLint("HardwareIds")
    public static String getMacAddress2(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** The device's ANDROID_ID, or "" when none can be read. */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** A manifest &lt;meta-data&gt; value of the application as text, or "" when absent. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** A build configuration value (channel_type, channel_id, ...), kept as manifest meta-data; "" when absent. */
    public static String getConfigValue(Context context, String key) {
        return getMetaData(context, key);
    }

    /** The public Pictures directory. */
    public static String getPicturesPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /** The root of the shared external storage. */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Copies src to dst, making dst's folders. An existing dst is kept unless overwrite is true.
     * Returns true when dst holds the copy.
     */
    public static boolean copyFile(File src, File dst, boolean overwrite) {
        if (src == null || !src.isFile()) {
            return false;
        }
        if (dst.exists()) {
            if (!overwrite) {
                return false;
            }
            dst.delete();
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width (x) and height (y) in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** True when this tap comes within 500 ms of the previous one (the caller then ignores it). */
    public static synchronized boolean isRapidRepeat() {
        long now = SystemClock.elapsedRealtime();
        boolean repeat = lastTap != 0 && now - lastTap < REPEAT_MS;
        lastTap = now;
        return repeat;
    }

    /** True at most once per second: the first call after the interval passes and starts a new one. */
    public static synchronized boolean isIntervalElapsed() {
        long now = SystemClock.elapsedRealtime();
        if (lastAccepted != 0 && now - lastAccepted < INTERVAL_MS) {
            return false;
        }
        lastAccepted = now;
        return true;
    }
}
