package com.obnovia.xunxin.biz.qqcg.view;

import android.graphics.drawable.Drawable;

/**
 * One entry of the member screen's guide list: its icon and title.
 */
public class GuideItem {
	public Drawable icon;
	public String title;
}
