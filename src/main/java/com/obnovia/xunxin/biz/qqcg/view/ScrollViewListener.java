package com.obnovia.xunxin.biz.qqcg.view;

/**
 * Told by MyScrollView of each scroll: the new and the old scroll position.
 */
public interface ScrollViewListener {
	void onScrollChanged(int x, int y, int oldX, int oldY);
}
