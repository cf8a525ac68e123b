package com.obnovia.xunxin.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the tag views of a TagFlowLayout. notifyDataChanged() makes the attached layouts
 * rebuild their tags (e.g. after the selected tag changed).
 */
public abstract class TagAdapter<T> {

	private final List<T> data;
	private final List<TagFlowLayout> observers = new ArrayList<TagFlowLayout>();

	public TagAdapter(List<T> data) {
		this.data = data == null ? new ArrayList<T>() : data;
	}

	public int getCount() {
		return data.size();
	}

	public T getItem(int position) {
		return data.get(position);
	}

	public abstract View getView(TagHolder parent, int position, T t);

	void attach(TagFlowLayout layout) {
		if (!observers.contains(layout)) observers.add(layout);
	}

	void detach(TagFlowLayout layout) {
		observers.remove(layout);
	}

	public void notifyDataChanged() {
		for (TagFlowLayout layout : new ArrayList<TagFlowLayout>(observers)) {
			layout.rebuild();
		}
	}
}
