/*
 * Holds the grid's items in order beside the inherited id map: addItems gives each item an id
 * before storing it, and moveItem reorders the list without changing ids. Every change calls
 * notifyDataSetChanged so the attached view redraws.
 */
package com.obnovia.lib.view.dragsortgrid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class SortableGridAdapter extends IdMappedAdapter {

	protected SortableGridAdapter(Context context, int columns) {
		super();
		columnCount = columns;
	}

	private ArrayList<Object> items = new ArrayList<Object>();

	private int columnCount = 1;

	public SortableGridAdapter(Context context, List<?> itemList, int columns) {
		super();
		columnCount = columns;
		addItems(itemList);
	}

	private void addItems(List<?> itemList) {
		addAll(itemList);
		items.addAll(itemList);
	}

	@Override
	public void moveItem(int fromPosition, int toPosition) {
		// Targets at or past the end are ignored; fromPosition is not checked.
		if (toPosition < getCount()) {
			// Remove then insert: moving 0 to 2 in [a,b,c] gives [b,c,a].
			DragViewUtils.moveItem(items, fromPosition, toPosition);
			notifyDataSetChanged();
		}
	}

	public void clearItems() {
		clear();
		items.clear();
		notifyDataSetChanged();
	}

	public void replaceItems(List<?> itemList) {
		clearItems();
		addItems(itemList);

		notifyDataSetChanged();
	}
	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= items.size()) {
			position = items.size() - 1;
		}
		if (position >= items.size() || position < 0) {
			return null;
		} else {
			return items.get(position);
		}
	}
}
