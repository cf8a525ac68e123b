/*
 * Checks connectivity through ConnectivityManager and tells the user about failures by dialog or
 * toast. showNetworkErrorDialog offers a route to system settings, checkNetworkAvailable shows a
 * toast when it returns false, and isNetworkConnected only reports. No state is kept between
 * calls.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.obnovia.lib.view.ConfirmDialog;

public class NetworkUtil {
    static {
        Uri.parse("content://telephony/carriers/preferapn");
    }

    public static void showNetworkErrorDialog(final Activity activity) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, activity.getLocalClassName(), 1);
        confirmDialog.setMessage("无法连接网络，请检查您的网络连接");
        confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                // Above API 10 the general settings screen opens, otherwise the wireless settings
                // screen opens.
                if (Build.VERSION.SDK_INT > 10) {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } else {
                    activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
                // The calling activity is finished after settings is launched, so the user does
                // not return to it.
                activity.finish();
            }
        }, "设置网络");
        // The cancel button does nothing beyond closing the dialog.
        confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
            }
        }, "取消");
        confirmDialog.show();
    }

    /**
     * 检查网络的状态
     */
    public static boolean checkNetworkAvailable(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络连接管理的对象
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Reports available, not connected, and shows a toast as a side effect whenever it returns
        // false.
        if (info != null && info.isAvailable()) {
            // 判断当前网络是否已经连接
            return true;
        }
        Toast.makeText(context, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * 判断网络是否连结
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            } else {
                return false;
            }
        } else {
            // A null context counts as connected.
            return true;
        }
    }

}
