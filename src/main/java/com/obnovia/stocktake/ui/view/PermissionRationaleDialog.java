/*
 * Implements AndPermission's Rationale by showing a non-cancelable prompt that lists the requested
 * permissions before the request continues. Confirming resumes the pending request through
 * RequestExecutor.execute. Refusing cancels the request and also cancels the optional dialog given
 * at construction.
 */
package com.obnovia.stocktake.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import android.app.AlertDialog;

import com.yanzhenjie.permission.runtime.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class PermissionRationaleDialog implements Rationale<List<String>> {

    /**
     * Caller's dialog to cancel on refusal; null when built with the no-argument constructor.
     */
    private final DialogInterface dialog;

    public PermissionRationaleDialog() {
        this(null);
    }

    public PermissionRationaleDialog(final DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public void showRationale(final Context context, final List<String> permissions, final RequestExecutor rationale) {
        final String message = "请允许我们获取下列权限:\n" + TextUtils.join("\n", Permission.transformText(context, permissions));
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Only the request is resumed here; the caller's dialog stays open on this
                        // path.
                        rationale.execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        rationale.cancel();
                        // Qualified with the outer class because the listener's own dialog
                        // parameter shadows the field.
                        if (PermissionRationaleDialog.this.dialog!=null)
                            PermissionRationaleDialog.this.dialog.cancel();
                    }
                })
                .show();
    }

}
