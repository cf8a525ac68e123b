package com.obnovia.xunxin.biz.qqcg.view.menu.callback;

import android.view.View;

/**
 * What MainActivity offers the tab fragments it hosts: its side menu, its tabs and a refresh of
 * the tab badges. Views added as ignored (the fragments' ViewPagers) keep their horizontal swipes
 * instead of opening the side menu.
 */
public interface MainCallback {

	/** Opens the side menu (index of the menu page). */
	void showMenu(int index);

	/** Closes the side menu and shows the content. */
	void showContent();

	/** Reloads the tab badges (untreated orders, today's new members). */
	void refresh();

	/** Switches to the tab of the given index. */
	void selectTab(int index);

	void addIgnoredView(View view);

	void removeIgnoredView(View view);

	void clearIgnoredViews();
}
