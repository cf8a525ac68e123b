/*
 * Registers itself with its adapter so that notifyDataChanged can call rebuild. rebuild discards
 * every tag view, asks the adapter for new ones and wires each one to the click listener. Clicks
 * read the listener field when they happen, so a listener set after the tags are built still
 * receives them.
 */
package com.obnovia.xunxin.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flow of tags built from a TagAdapter; a tap on a tag reports its view and position to the
 * OnTagClickListener.
 */
public class TagFlowLayout extends TagHolder {

	public interface OnTagClickListener {
		boolean onTagClick(View view, int position, TagHolder parent);
	}

	private TagAdapter<?> adapter;
	private OnTagClickListener listener;

	public TagFlowLayout(Context context) {
		super(context);
	}

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		this.listener = listener;
	}

	public TagAdapter<?> getAdapter() {
		return adapter;
	}

	public void setAdapter(TagAdapter<?> adapter) {
		// Detaching from the old adapter stops its later notifications from rebuilding this
		// layout.
		if (this.adapter != null) this.adapter.detach(this);
		this.adapter = adapter;
		if (adapter != null) adapter.attach(this);
		rebuild();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void rebuild() {
		// Every rebuild throws away the old views, so state held only in a tag view is lost. A
		// null adapter leaves the layout empty.
		removeAllViews();
		if (adapter == null) return;
		TagAdapter a = adapter;
		for (int i = 0; i < a.getCount(); i++) {
			final View tag = a.getView(this, i, a.getItem(i));
			final int position = i;
			// position is captured per tag, so a click reports the index the tag had when it was
			// built.
			tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onTagClick(tag, position, TagFlowLayout.this);
				}
			});
			addView(tag);
		}
	}
}
