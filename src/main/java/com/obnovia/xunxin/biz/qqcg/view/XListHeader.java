/*
 * Shows how far a pull has gone by setting the inflated container's layout height, which starts at
 * 0 so the header is closed until pulled. setState changes the spinner and hint only when the
 * state changes.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

/**
 * The pull-to-refresh header of XListView. Its visible height follows the pull; the state is 0
 * (pull to refresh), 1 (release to refresh) or 2 (refreshing).
 */
public class XListHeader extends LinearLayout {

	private final LinearLayout container;
	private final TextView hintText;
	private final ProgressBar progressBar;
	private int state = 0;

	public XListHeader(Context context) {
		super(context);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(container, lp);
		hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
	}

	public void setState(int state) {
		// Repeated calls with the same state return early, so calling it on every move costs
		// nothing after the first.
		if (state == this.state) return;
		progressBar.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
		if (state == 0) hintText.setText("下拉刷新");
		else if (state == 1) hintText.setText("松开刷新数据");
		else hintText.setText("正在加载...");
		this.state = state;
	}

	public void setVisiableHeight(int height) {
		// Negative heights clamp to 0, so -15 closes the header fully; there is no upper limit.
		if (height < 0) height = 0;
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	/**
	 * Reads the height last set on the container's params, not a measured one, so it answers even
	 * before layout.
	 */
	public int getVisiableHeight() {
		return container.getLayoutParams().height;
	}
}
