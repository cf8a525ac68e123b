/*
 * Plain holder for one entry's title, detail text and icon.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.graphics.drawable.Drawable;

public class ItemInfo {
	
	public String title;
	public String detail;
	public Drawable icon;
}
