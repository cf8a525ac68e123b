/*
 * Menu entry with a title and an optional icon; the two-argument constructor ignores its context
 * and leaves icon null.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MenuItem {

	public CharSequence title;
	public Drawable icon;
	
	public MenuItem(Context context,CharSequence title) {
		this.title = title;
	}
	public MenuItem(Context context,CharSequence title,int iconID) {
		this.title = title;
		this.icon = context.getResources().getDrawable(iconID);
	}
}
