package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Ids, chat addresses, keyboard and media helpers. */
public class MediaUtils {

    /** Two taps closer together than this are a double tap. */
    private static final long DOUBLE_TAP_MS = 800;
    private static long lastTap;

    /** A fresh random id without dashes, e.g. for a chat session or message. */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The local part of a chat address: "buyer1@im.host/res" → "buyer1". Null stays null. */
    public static String stripAfterAt(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /** Hides the soft keyboard from the activity's focused view, if it is shown. */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Opens the address in a browser (or the app that handles its scheme, e.g. a payment link). */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** Plays a local video file in the device's video player. */
    public static void openVideoFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以播放视频的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** True when this tap follows the previous one within 800 ms (the caller then ignores it). */
    public static synchronized boolean isDoubleTap() {
        long now = SystemClock.elapsedRealtime();
        boolean doubleTap = lastTap != 0 && now - lastTap < DOUBLE_TAP_MS;
        lastTap = now;
        return doubleTap;
    }

    /**
     * A new, not yet existing "IMG_yyyyMMdd_HHmmss.jpg" file under Pictures/&lt;dirName&gt;, for the
     * camera to write into; null when the folder can't be made.
     */
    public static File createPhotoFile(String dirName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "IMG_" + stamp + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, "IMG_" + stamp + "_" + i + ".jpg");
        }
        return file;
    }

    /** Tells the media scanner about a saved file so it shows in the gallery. */
    public static void scanMediaFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
