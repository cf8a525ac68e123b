/*
 * Shows a non-cancelable alert listing the permissions the user denied, in readable form via
 * AndPermission's Permission.transformText. The positive button opens the app's permission
 * settings through an AndPermission SettingRequest. Both buttons then cancel an optional caller
 * dialog, so the caller's flow ends either way.
 */
package com.obnovia.stocktake.ui.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import android.app.AlertDialog;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.yanzhenjie.permission.runtime.setting.SettingRequest;

import java.util.List;

public class PermissionDeniedDialog {

    private final Context context;

    public PermissionDeniedDialog(Context context) {
        this.context = context;
    }

    /**
     * Same as the two-argument form, with no dialog to cancel.
     */
    public void showDeniedDialog(final List<String> permissions) {
        this.showDeniedDialog(permissions, null);
    }

    public void showDeniedDialog(final List<String> permissions, final DialogInterface dialog) {

        // Any list that includes READ_PHONE_STATE shows nothing at all, even if other permissions
        // were denied too, and the caller's dialog is then left open.
        if (permissions.contains(Manifest.permission.READ_PHONE_STATE)) return;

        String message = "请去设置允许下列权限," +
                "否则部分功能无法使用:\n"
                + TextUtils.join("\n", Permission.transformText(context, permissions));
        // start opens the settings screen; cancel leaves the setting request unstarted.
        final SettingRequest request = AndPermission.with(context).runtime().setting();
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("警告").setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Starts the settings request with request code 0, then cancels the
                        // caller's dialog if one was given.
                        request.start(0);
                        if (dialog != null)
                            dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (dialog != null)
                            dialog.cancel();
                    }
                })
                .show();
    }
}
