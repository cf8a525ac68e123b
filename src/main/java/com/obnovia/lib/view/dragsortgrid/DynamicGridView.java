/*
 * Lets the user reorder grid items by dragging. startEditMode checks a position, records it in
 * dragPosition and dims its cell to half opacity. While editMode is on and dragPosition is valid,
 * onTouchEvent takes every touch from the normal grid. Each move onto another valid cell asks the
 * GridDataSource adapter to move the item there and makes that cell the dragged one. Lifting or
 * cancelling undims the cell and calls the drop listener. stopEditMode clears both fields.
 */
package com.obnovia.lib.view.dragsortgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be reordered by dragging. {@link #startEditMode(int)} (usually from a
 * long click) picks the item up; while the finger moves over other cells the adapter
 * ({@link GridDataSource}) moves the item there and the drag listener hears each change; lifting
 * the finger calls the drop listener. {@link #stopEditMode()} ends the edit.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDropListener dropListener;
    private OnDragListener dragListener;
    private boolean editMode = false;
    /**
     * Adapter position of the item being dragged, or INVALID_POSITION when nothing is held.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener listener) {
        this.dropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    /** Picks up the item at {@code position} for dragging. */
    public void startEditMode(int position) {
        // Rejects a negative position, a missing adapter or a position past the end; with 5 items,
        // position 5 is ignored and the edit state stays as it was.
        if (position < 0 || getAdapter() == null || position >= getAdapter().getCount()) {
            return;
        }
        editMode = true;
        dragPosition = position;
        highlight(position, true);
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(1f);
        }
        dragPosition = AdapterView.INVALID_POSITION;
    }

    private void highlight(int position, boolean on) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one: position 12 with 8 first visible is child 4; an off-screen item gives null
        // and is skipped.
        View v = getChildAt(position - getFirstVisiblePosition());
        if (v != null) {
            v.setAlpha(on ? 0.5f : 1f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Outside a drag, touches go to GridView, so scrolling and clicks work normally.
        if (!editMode || dragPosition == AdapterView.INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                ListAdapter adapter = getAdapter();
                // A move happens only over a real cell other than the current one, within the item
                // count, and only when the adapter implements GridDataSource; otherwise the event
                // is still consumed and nothing moves.
                if (target != AdapterView.INVALID_POSITION && target != dragPosition
                        && adapter instanceof GridDataSource && target < adapter.getCount()) {
                    ((GridDataSource) adapter).moveItem(dragPosition, target);
                    int old = dragPosition;
                    dragPosition = target;
                    if (dragListener != null) {
                        dragListener.onDragPositionsChanged(old, target);
                    }
                    // Runs after the current touch event, against the children as they are then;
                    // every child is reset to full opacity first so the cell the item just left is
                    // no longer dimmed.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < getChildCount(); i++) {
                                getChildAt(i).setAlpha(1f);
                            }
                            highlight(dragPosition, true);
                        }
                    });
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only dragPosition is cleared here; editMode stays true, so later touches go to
                // GridView until startEditMode picks up another item or stopEditMode ends the
                // edit.
                highlight(dragPosition, false);
                dragPosition = AdapterView.INVALID_POSITION;
                if (dropListener != null) {
                    dropListener.onActionDrop();
                }
                return true;
            default:
                return true;
        }
    }
}
