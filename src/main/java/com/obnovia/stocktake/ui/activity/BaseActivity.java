/*
 * Base screen for the other activities here, which call super.onCreate before setting their own
 * layout. onCreate removes the title bar, and on SDK 19 and above turns on a translucent status
 * bar tinted with theme_title. It then adjusts the root view and status bar through ScreenHelper
 * and passes the local class name to ConfirmDialog. onScanResult does nothing and getHandler
 * returns null, so subclasses override them where needed.
 */
package com.obnovia.stocktake.ui.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.Result;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.StatusBarTint;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.ui.view.ScreenHelper;

public class BaseActivity extends FragmentActivity {

	public BaseActivity() {
		// Make sure the shared settings instance exists before any screen is built.
		AppSettings.getInstance();
	}

	public void onScanResult(Result result, Bitmap barcode) {
	}

	public Handler getHandler() {
		return null;
	}

	/**
	 * Sets or clears only FLAG_TRANSLUCENT_STATUS and leaves the other window flags as they were.
	 * The change takes effect only once the attributes are written back with setAttributes.
	 */
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set on the window, so subclasses
		// call setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
			StatusBarTint tintManager = new StatusBarTint(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(ResourceIds.theme_title);
		}

		ScreenHelper.setRootViewFitsSystemWindows(this, true);
		ScreenHelper.applyTranslucentStatus(this);
		ScreenHelper.setStatusBarDarkTheme(this, false);
		ConfirmDialog.setCurrentActivityName(this.getLocalClassName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
