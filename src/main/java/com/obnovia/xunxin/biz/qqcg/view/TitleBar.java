package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The screens' top bar: a left image button, a title (or a custom centre view in its place) and a
 * right area holding added views and one right button. A part that is never set stays hidden.
 */
public class TitleBar extends RelativeLayout {

	/** Bar colour behind the white title text. */
	public static final int BAR_COLOR = Color.rgb(0xF2, 0x5A, 0x29);

	protected ImageView leftButton;
	protected TextView titleText;
	protected FrameLayout centerLayout;
	protected LinearLayout rightLayout;
	protected ImageView rightButton;

	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	private void init(Context context) {
		setBackgroundColor(BAR_COLOR);
		setMinimumHeight(dp(48));

		leftButton = new ImageView(context);
		leftButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		leftButton.setPadding(dp(12), dp(12), dp(12), dp(12));
		leftButton.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(dp(48), dp(48));
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(leftButton, lp);

		rightLayout = new LinearLayout(context);
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout.setGravity(Gravity.CENTER_VERTICAL);
		rightButton = new ImageView(context);
		rightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		rightButton.setPadding(dp(12), dp(12), dp(12), dp(12));
		rightButton.setVisibility(View.GONE);
		rightLayout.addView(rightButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
		lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(rightLayout, lp);

		titleText = new TextView(context);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleText.setSingleLine(true);
		titleText.setGravity(Gravity.CENTER);
		lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
		lp.addRule(CENTER_IN_PARENT);
		addView(titleText, lp);

		centerLayout = new FrameLayout(context);
		centerLayout.setVisibility(View.GONE);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		lp.leftMargin = dp(48);
		lp.rightMargin = dp(48);
		lp.addRule(CENTER_VERTICAL);
		addView(centerLayout, lp);
	}

	/** Shows the title text in the given colour in place of any centre view. */
	public void setTitle(String title, int color) {
		titleText.setText(title);
		titleText.setTextColor(color);
		titleText.setVisibility(View.VISIBLE);
		centerLayout.setVisibility(View.GONE);
	}

	public String getTitle() {
		return titleText.getText().toString();
	}

	/** Left image button; a 0 image hides it. */
	public void setLeftButton(int imageId, View.OnClickListener listener) {
		setLeftImage(imageId);
		setLeftClickListener(listener);
	}

	public void setLeftImage(int imageId) {
		if (imageId == 0) {
			leftButton.setImageDrawable(null);
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setImageResource(imageId);
			leftButton.setVisibility(View.VISIBLE);
		}
	}

	public void setLeftClickListener(View.OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	public void setLeftVisibility(int visibility) {
		leftButton.setVisibility(visibility);
	}

	/** Right image button; a 0 image hides it. */
	public void setRightButton(int imageId, View.OnClickListener listener) {
		if (imageId == 0) {
			rightButton.setImageDrawable(null);
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setImageResource(imageId);
			rightButton.setVisibility(View.VISIBLE);
		}
		rightButton.setOnClickListener(listener);
	}

	/** Adds a view to the right area, before the right button. */
	public void addRightView(View view) {
		rightLayout.addView(view, rightLayout.indexOfChild(rightButton));
		rightLayout.setVisibility(View.VISIBLE);
	}

	public void setRightVisibility(int visibility) {
		rightLayout.setVisibility(visibility);
	}

	/** Removes the added right views and hides the right button. */
	public void clearRight() {
		for (int i = rightLayout.getChildCount() - 1; i >= 0; i--) {
			View child = rightLayout.getChildAt(i);
			if (child != rightButton) rightLayout.removeViewAt(i);
		}
		setRightButton(0, null);
		rightLayout.setVisibility(View.VISIBLE);
	}

	/** Shows a custom view in the centre in place of the title. */
	public void setCenterView(View view) {
		centerLayout.removeAllViews();
		centerLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		centerLayout.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
	}

	/** Shows or hides the centre view; the title shows whenever the centre view does not. */
	public void setCenterVisibility(int visibility) {
		centerLayout.setVisibility(visibility);
		titleText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** Empties the bar: no title, centre view, left or right parts. */
	public void reset() {
		titleText.setText("");
		centerLayout.removeAllViews();
		setCenterVisibility(View.GONE);
		setLeftButton(0, null);
		clearRight();
	}
}
