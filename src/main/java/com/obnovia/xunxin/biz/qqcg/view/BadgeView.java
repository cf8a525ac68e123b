package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count bubble at the top right of a target view (a tab title). A count of 0 hides it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setGravity(Gravity.CENTER);
		int pad = dp(4);
		setPadding(pad, 0, pad, 0);
		setMinWidth(dp(16));
		setHeight(dp(16));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(dp(8));
		setBackground(bg);
		setVisibility(View.GONE);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	private int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	/** Puts the badge over the target: the target is wrapped, in its place, in a frame holding both. */
	public void setTargetView(View target) {
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
		if (target == null) return;
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent == null) return;
		if (parent instanceof FrameLayout) {
			parent.addView(this);
			return;
		}
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(this);
		parent.addView(frame, index, params);
	}

	/** Margin (dp) of the badge from the top right corner. */
	public void setBadgeMargin(int dipMargin) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.topMargin = dp(dipMargin);
		lp.rightMargin = dp(dipMargin);
		setLayoutParams(lp);
	}

	public void setBadgeCount(int count) {
		setText(count > 99 ? "99+" : String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
