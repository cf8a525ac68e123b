package com.obnovia.xunxin.biz.qqcg.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;

/**
 * Base of the app's screens. The content set by a subclass is placed under a title bar, which
 * shows once the screen asks for it with getTitleBar() (inside the layout's R.id.title slot when
 * the layout has one, so that slot's height is the bar's), and under it a loading layer that
 * getLoadingLayout() hands out (hidden until the screen shows it). appSettings holds the saved
 * account (user, store, token, location).
 */
public class BaseActivity extends BaseFragmentActivity {

	protected AppSettings appSettings;

	private LinearLayout rootLayout;
	private FrameLayout contentLayout;
	private TitleBar titleBar;
	private LinearLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSettings = AppSettings.getInstance();
	}

	/** Builds this screen's title bar; BaseActivity2 makes a TitleBar2. */
	protected TitleBar createTitleBar() {
		return new TitleBar(this);
	}

	private void ensureRoot() {
		if (rootLayout != null) return;
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		titleBar = createTitleBar();
		titleBar.setVisibility(View.GONE);
		rootLayout.addView(titleBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentLayout = new FrameLayout(this);
		rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		super.setContentView(rootLayout);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, getContentFrame(), false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ensureRoot();
		contentLayout.removeAllViews();
		contentLayout.addView(view, params);
		if (loadingLayout != null) contentLayout.addView(loadingLayout);
	}

	private FrameLayout getContentFrame() {
		ensureRoot();
		return contentLayout;
	}

	/** The title bar above the content (or in its title slot); asking for it shows it. */
	public TitleBar getTitleBar() {
		ensureRoot();
		View slot = contentLayout.findViewById(R.id.title);
		if (slot instanceof ViewGroup && !(slot instanceof TitleBar) && titleBar.getParent() != slot) {
			((ViewGroup) titleBar.getParent()).removeView(titleBar);
			((ViewGroup) slot).addView(titleBar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (!(slot instanceof ViewGroup) && titleBar.getParent() != rootLayout) {
			((ViewGroup) titleBar.getParent()).removeView(titleBar);
			rootLayout.addView(titleBar, 0, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		titleBar.setVisibility(View.VISIBLE);
		return titleBar;
	}

	/**
	 * A "loading" layer over the content, hidden at first; the screen shows it while it waits for
	 * the server and hides it when the answer comes. It takes the touches while shown.
	 */
	public LinearLayout getLoadingLayout() {
		if (loadingLayout == null) {
			ensureRoot();
			loadingLayout = new LinearLayout(this);
			loadingLayout.setOrientation(LinearLayout.VERTICAL);
			loadingLayout.setGravity(Gravity.CENTER);
			loadingLayout.setBackgroundColor(Color.argb(0x40, 0, 0, 0));
			loadingLayout.setClickable(true);
			loadingLayout.addView(new ProgressBar(this), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView text = new TextView(this);
			text.setGravity(Gravity.CENTER);
			text.setText("加载中...");
			text.setTextColor(Color.WHITE);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			loadingLayout.addView(text);
			loadingLayout.setVisibility(View.GONE);
			contentLayout.addView(loadingLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return loadingLayout;
	}
}
