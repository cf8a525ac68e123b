package com.obnovia.xunxin.biz.qqcg.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * Explains, before asking again, why the screen needs the permissions the user refused (camera,
 * microphone, location, storage); "继续" asks again, "取消" gives up the request.
 */
public class CameraPermissionHandler implements Rationale<List<String>> {

	@Override
	public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
		String message = "使用此功能需要以下权限：\n"
				+ TextUtils.join("\n", Permission.transformText(context, permissions));
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executor.execute();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executor.cancel();
					}
				})
				.show();
	}
}
