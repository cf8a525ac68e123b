package com.obnovia.xunxin.biz.qqcg.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * Shown when permissions were refused for good: names them and offers the app's permission
 * settings. The listener, if any, hears when the dialog is closed either way.
 */
public class PermissionDeniedDialog {

	/** Request code of the permission settings screen. */
	public static final int REQUEST_CODE_SETTING = 300;

	public interface OnResultListener {
		void onResult(int requestCode);
	}

	private final Context context;

	public PermissionDeniedDialog(Context context) {
		this.context = context;
	}

	public void show(List<String> permissions) {
		show(permissions, null);
	}

	public void show(List<String> permissions, final OnResultListener listener) {
		String message = "请去设置允许下列权限，否则部分功能无法使用：\n"
				+ TextUtils.join("\n", Permission.transformText(context, permissions));
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AndPermission.with(context).runtime().setting().start(REQUEST_CODE_SETTING);
						if (listener != null) listener.onResult(REQUEST_CODE_SETTING);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onResult(REQUEST_CODE_SETTING);
					}
				})
				.show();
	}
}
