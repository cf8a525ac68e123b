package com.obnovia.lib.view.dragsortgrid;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class IdMappedAdapter extends BaseAdapter implements GridDataSource {

	/**
	 * This is the next available ID, and we iterate up for every new Object
	 */
	private int nextId = 0;

	/**
	 * The mapping for Objects to ids
	 */
	private HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();

	protected void clear() {
		idMap.clear();
	}

	protected void add(Object o) {
		// Ids come from a counter that only grows. Adding an object equal to one already mapped
		// gives it a new id, and both share the one map entry.
		idMap.put(o, nextId++);
	}

	protected void addAll(List<?> objectList) {
		for (Object o : objectList) {
			add(o);
		}
	}

	@Override
	public final long getItemId(int position) {
		// Positions past the end clamp to the last entry. With no items this gives -1, which
		// the next check returns; an item with no mapped id (an extra cell) also gives -1.
		if (position >= getCount()) {
			position = getCount() - 1;
		}
		if (position < 0) {
			return -1;
		} else {
			Object object = getItem(position);
			Integer id = idMap.get(object);
			return id == null ? -1 : id;
		}
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}
}
