/*
 * onMeasure and onLayout run the same wrapping pass. Children go left to right, and a child that
 * would overflow the line starts a new one below the tallest child of the current line, unless it
 * is the first on its line. Gone children take no space, child margins are not counted, and
 * children in a line are top aligned.
 */
package com.obnovia.xunxin.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that places its children left to right and wraps them onto a new line when the width
 * runs out. TagFlowLayout fills it from a TagAdapter; adapters get it as the parent of their tags.
 */
public class TagHolder extends ViewGroup {

	public TagHolder(Context context) {
		super(context);
	}

	public TagHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, every child fits on one line.
		int avail = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: maxWidth - getPaddingLeft() - getPaddingRight();
		int lineWidth = 0, lineHeight = 0, height = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// The lineWidth > 0 test puts a child wider than the whole line on a line of its own.
			// With avail 300 and widths 120, 120, 100, the third would make 340, so it wraps and
			// there are two lines.
			if (lineWidth > 0 && lineWidth + cw > avail) {
				widest = Math.max(widest, lineWidth);
				height += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += cw;
			lineHeight = Math.max(lineHeight, ch);
		}
		widest = Math.max(widest, lineWidth);
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		// An exact width takes the parent's width. Otherwise the widest line plus padding is used,
		// and resolveSize caps it by any AT_MOST limit.
		int width = widthMode == MeasureSpec.EXACTLY ? maxWidth : widest + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// avail here is the right edge in the view's own coordinates and x already includes the
		// left padding, so this wraps where onMeasure does.
		int avail = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// x beyond the left padding means the line already holds a child, matching lineWidth >
			// 0 in onMeasure.
			if (x > getPaddingLeft() && x + cw > avail) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw;
			lineHeight = Math.max(lineHeight, ch);
		}
	}
}
