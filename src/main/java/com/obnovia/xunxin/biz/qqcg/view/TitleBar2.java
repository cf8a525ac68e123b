package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title bar of the BaseActivity2 screens: a TitleBar that also carries a right text button and
 * can be shown and hidden as a whole (photo viewers toggle it on a tap).
 */
public class TitleBar2 extends TitleBar {

	private TextView rightText;

	public TitleBar2(Context context) {
		super(context);
	}

	public TitleBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Right text button; a null or empty text hides it. */
	public void setRightButton(String text, View.OnClickListener listener) {
		if (rightText == null) {
			rightText = new TextView(getContext());
			rightText.setTextColor(Color.WHITE);
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			rightText.setGravity(Gravity.CENTER);
			rightText.setPadding(dp(12), 0, dp(12), 0);
			rightLayout.addView(rightText, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else if (rightText.getParent() == null) {
			rightLayout.addView(rightText);
		}
		rightText.setText(text);
		rightText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		rightText.setOnClickListener(listener);
		rightLayout.setVisibility(View.VISIBLE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
