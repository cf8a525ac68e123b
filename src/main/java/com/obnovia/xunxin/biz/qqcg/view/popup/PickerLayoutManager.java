/*
 * Provides a RecyclerView layout manager for picker lists. Its measured size is a whole number of
 * item slots, based on the size of the item at position 0. Padding at both ends lets the first and
 * last items scroll into the middle slot. The LinearSnapHelper attached in onAttachedToWindow
 * makes scrolling settle on one item, and onScrollStateChanged then passes that view and its
 * adapter position to the listener set through setOnItemSelectedListener.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Linear layout manager that sizes itself to visibleItemCount equal slots and pads the list by
 * whole slots. When scrolling goes idle, it reports the view returned by snapHelper.findSnapView to the
 * listener.
 */
public class PickerLayoutManager extends LinearLayoutManager {

    @RecyclerView.Orientation
    private int orientation;
    /**
     * A count of 0 keeps the superclass measuring; any other value turns auto-measure off in the
     * constructor and lets onMeasure set the size.
     */
    private int visibleItemCount = -1;
    private int itemWidth;
    private int itemHeight;
    /**
     * The RecyclerView given to the constructor; onMeasure changes its padding and clipping
     * directly.
     */
    private RecyclerView recyclerView;
    private LinearSnapHelper snapHelper = new LinearSnapHelper();
    private OnItemSelectedListener listener;

    public PickerLayoutManager(Context context, RecyclerView recyclerView, @RecyclerView.Orientation int orientation, boolean reverseLayout, int visibleItemCount, float scale, boolean alph) {
        super(context, orientation, reverseLayout);
        this.visibleItemCount = visibleItemCount;
        this.orientation = orientation;
        this.recyclerView = recyclerView;
        // Turns off RecyclerView's automatic measuring so the dimensions set in onMeasure are
        // used.
        if (this.visibleItemCount != 0) {
            setAutoMeasureEnabled(false);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        snapHelper.attachToRecyclerView(view);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        scaleItemsVertically();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        scaleItemsHorizontally();
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Custom sizing needs both a non-zero getItemCount() and a non-zero slot count; otherwise the
        // superclass measures as usual.
        if (getItemCount() == 0 || visibleItemCount == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        // Only position 0 is measured, so every item is sized as if it matched that one.
        View scrap = recycler.getViewForPosition(0);
        measureChildWithMargins(scrap, 0, 0);
        itemWidth = scrap.getMeasuredWidth();
        itemHeight = scrap.getMeasuredHeight();
        if (orientation == HORIZONTAL) {
            // Padding is a whole number of slots per side, using integer division: 5 slots of 40px
            // give (5-1)/2 = 2 slots, so 80px per side and a 200px width; 4 slots give 1 slot of
            // padding. Turning off clip-to-padding lets items draw inside that padding.
            int delta = itemWidth * ((visibleItemCount - 1) / 2);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(delta, 0, delta, 0);
            setMeasuredDimension(itemWidth * visibleItemCount, itemHeight);
        } else if (orientation == VERTICAL) {
            int delta = itemHeight * ((visibleItemCount - 1) / 2);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, delta, 0, delta);
            setMeasuredDimension(itemWidth, itemHeight * visibleItemCount);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Pre-layout passes are skipped.
        if (getItemCount() >= 0 && !state.isPreLayout()) {
            if (orientation == HORIZONTAL) scaleItemsHorizontally();
            else if (orientation == VERTICAL) scaleItemsVertically();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // Only the idle state reports. A null snap view, such as when no children are laid out,
        // reports nothing.
        if (RecyclerView.SCROLL_STATE_IDLE == state) {
            if (listener != null && snapHelper != null) {
                View snap = snapHelper.findSnapView(this);
                if (snap == null) return;
                // The adapter position of the snapped view; the padding is not an item, so it does
                // not shift this number.
                int pos = getPosition(snap);
                listener.onSelected(snap, pos);
            }
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void scaleItemsHorizontally() {

    }

    private void scaleItemsVertically() {

    }

    public interface OnItemSelectedListener {
        void onSelected(View view, int pos);
    }
}
