/*
 * Swaps or moves entries of a list in place, and measures half of a view's laid-out width or
 * height.
 */
package com.obnovia.lib.view.dragsortgrid;

import android.view.View;

import java.util.List;

public class DragViewUtils {
	static public void swapItems(List items, int index1, int index2) {
		Object swap = items.get(index1);
		items.set(index1, items.get(index2));
		items.set(index2, swap);
	}
	//将fromIndex位置的Item移到toIndex处
	public static void moveItem(List items, int fromIndex, int toIndex){
		items.add(toIndex, items.remove(fromIndex));

	}
	/**
	 * Halving happens in integer arithmetic before widening to float, so a 101-pixel width gives
	 * 50.0.
	 */
	static public float getHalfWidth(View view) {
		return Math.abs((view.getRight() - view.getLeft()) / 2);
	}

	static public float getHalfHeight(View view) {
		return Math.abs((view.getBottom() - view.getTop()) / 2);
	}
	
	
}
