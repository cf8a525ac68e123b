/*
 * Keeps all its state in the inflated content view's LayoutParams: the bottom margin is the
 * pull-up lift and the height collapses or restores the footer, so getBottomMargin reads back
 * exactly what was last set. setState only swaps the hint text and the spinner.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

/**
 * The "load more" footer of XListView. Pulling up lifts it by a bottom margin; the state is 0
 * (normal), 1 (release to load) or 2 (loading). hide() collapses it when there is nothing more.
 */
public class XListFooter extends LinearLayout {

	private final View content;
	private final View progressBar;
	private final TextView hintText;

	public XListFooter(Context context) {
		super(context);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = layout.findViewById(R.id.xlistview_footer_content);
		progressBar = layout.findViewById(R.id.xlistview_footer_progressbar);
		hintText = (TextView) layout.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/**
	 * State 2 shows the spinner in place of the hint. Any other value shows the hint, with the
	 * release text only for 1, so an unknown value such as 5 looks like 0.
	 */
	public void setState(int state) {
		hintText.setVisibility(state == 2 ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
		hintText.setText(state == 1 ? "松开载入更多" : "查看更多");
	}

	public void setBottomMargin(int height) {
		// A negative height is ignored rather than clamped, so the margin keeps its last value.
		if (height < 0) return;
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.bottomMargin = height;
		content.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LayoutParams) content.getLayoutParams()).bottomMargin;
	}

	/**
	 * Height 0 collapses the content but leaves its bottom margin as it was; show() returns it to
	 * wrap_content.
	 */
	public void hide() {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = 0;
		content.setLayoutParams(lp);
	}

	public void show() {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		content.setLayoutParams(lp);
	}
}
