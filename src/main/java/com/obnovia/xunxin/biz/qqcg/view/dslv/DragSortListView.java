package com.obnovia.xunxin.biz.qqcg.view.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: a long press lifts a row (it fades), moving
 * follows the finger (scrolling near the edges), and lifting the finger over another row tells
 * the DropListener the two positions. The listener moves the data. Dragging works only while
 * enabled by setMeasuredStatus(true) (the goods screen turns it off when it is paused).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private boolean dragEnabled = true;
	private boolean dragging = false;
	private int dragFrom = INVALID_POSITION;
	private View draggedView;
	private final GestureDetector detector;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				startDrag((int) e.getX(), (int) e.getY());
			}
		});
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	/** Turns dragging on or off; turning it off ends a drag under way without a drop. */
	public void setMeasuredStatus(boolean enabled) {
		dragEnabled = enabled;
		if (!enabled) endDrag();
	}

	/** Moves the checked states of the rows as the row at from moved to to. */
	public void moveCheckState(int from, int to) {
		SparseBooleanArray checked = getCheckedItemPositions();
		if (checked == null || from == to) return;
		boolean moved = checked.get(from);
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step) setItemChecked(i, checked.get(i + step));
		setItemChecked(to, moved);
	}

	private void startDrag(int x, int y) {
		if (!dragEnabled || dropListener == null) return;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) return;
		dragFrom = position;
		dragging = true;
		draggedView = getChildAt(position - getFirstVisiblePosition());
		if (draggedView != null) draggedView.setAlpha(0.5f);
	}

	private void endDrag() {
		if (draggedView != null) draggedView.setAlpha(1f);
		draggedView = null;
		dragging = false;
		dragFrom = INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			detector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int edge = getHeight() / 6;
				if (y < edge) smoothScrollBy(-edge / 4, 50);
				else if (y > getHeight() - edge) smoothScrollBy(edge / 4, 50);
				break;
			case MotionEvent.ACTION_UP:
				int to = pointToPosition((int) ev.getX(), y);
				int from = dragFrom;
				endDrag();
				if (to != INVALID_POSITION && dropListener != null) dropListener.drop(from, to);
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}
}
