/*
 * Base activity whose onCreate removes the window title, asks ScreenHelper for a light status bar,
 * immersive mode and a hidden navigation bar, passes its class name to ConfirmDialog, and runs the
 * application's initAfterAgreement step.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenHelper.setLightStatusBar(this,true);
		ScreenHelper.applyImmersive(this);
		ScreenHelper.setNavigationBarVisible(this,false);
		ConfirmDialog.setCurrentActivityName(getLocalClassName());
		XunXinBizApplication.getInstance().initAfterAgreement();
	}
	
}
