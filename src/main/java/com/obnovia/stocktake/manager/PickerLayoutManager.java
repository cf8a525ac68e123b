/*
 * Lays out a RecyclerView as a picker: a LinearLayoutManager whose own size is a fixed number of
 * item slots, padded so the first and last items can reach the middle slot. A LinearSnapHelper,
 * attached along with the view, settles scrolling on one item. When scrolling stops, the snapped
 * item and its adapter position go to the OnItemSelectedListener. Layout and scroll passes also
 * call per-orientation center hooks.
 */
package com.obnovia.stocktake.manager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class PickerLayoutManager extends LinearLayoutManager {
    /**
     * Used both to snap scrolling and, in onScrollStateChanged, to find the item that scrolling
     * settled on.
     */
    private LinearSnapHelper snapHelper = new LinearSnapHelper();
    private RecyclerView recyclerView;
    /**
     * Set in onMeasure from the item at position 0; every slot is sized from this and itemWidth.
     */
    private int itemHeight;
    private int itemWidth;
    private int orientation;
    private int visibleCount = -1;

    public PickerLayoutManager(Context context,
                               RecyclerView recyclerView,
                               int orientation,
                               boolean reverseLayout,
                               int visibleCount,
                               float intervalRatio,
                               boolean changeAlpha) {
        super(context, orientation, reverseLayout);
        this.visibleCount = visibleCount;
        this.orientation = orientation;
        this.recyclerView = recyclerView;
        // A nonzero visibleCount turns off automatic measuring so that the onMeasure override sets
        // the size. With 0, the superclass measures it as a plain list.
        if (visibleCount != 0) {
            setAutoMeasureEnabled(false);
        }
    }

    public interface OnItemSelectedListener {
        /**
         * Interface definition for a callback to be invoked when an item in this
         * RecyclerView has been selected.
         */
        void onItemSelected(View view, int position);
    }

    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Register a callback to be invoked when an item in this RecyclerView has
     * been selected.
     *
     * @param listener The callback that will run
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Pre-layout passes, which RecyclerView runs for predictive animations, skip the center
        // hooks.
        if (getItemCount() >= 0 && !state.isPreLayout()) {
            if (orientation == HORIZONTAL) {
                centerHorizontal();
            } else if (orientation == VERTICAL) {
                centerVertical();
            }
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // When visibleCount is 0, or when there are no items, measuring falls back to the superclass.
        if (getItemCount() == 0 || visibleCount == 0) {
            super.onMeasure(recycler, state,widthSpec,heightSpec);
            return;
        }
        // Only position 0 is measured, so all items are taken to share its size.
        View scrap = recycler.getViewForPosition(0);
        measureChildWithMargins(scrap, 0, 0);
        itemWidth = scrap.getMeasuredWidth();
        itemHeight = scrap.getMeasuredHeight();
        int width = 0, height = 0;
        switch (orientation) {
            case HORIZONTAL: {
                width = itemWidth * visibleCount;
                height = itemHeight;
                // Integer division keeps a whole number of item widths: visibleCount 5 gives
                // (5-1)/2 = 2 items of padding on each side, and visibleCount 4 gives 1.
                int spaceX = (visibleCount - 1) / 2 * itemWidth;
                // Turning off clip-to-padding lets items scrolled into the padding area still be
                // drawn.
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(spaceX, 0, spaceX, 0);
            }
            break;
            case VERTICAL: {
                width = itemWidth;
                height = itemHeight * visibleCount;
                // Example: visibleCount 5 and itemHeight 40 give a view 200 pixels high with 80
                // pixels of padding above and below, so item 0 can rest in the middle slot, from
                // 80 to 120.
                int spaceY = (visibleCount - 1) / 2 * itemHeight;
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(0, spaceY, 0, spaceY);
            }
            break;
            // Any other orientation returns without setting a measured size.
            default:
                return;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The snap helper goes with whichever RecyclerView this manager is attached to.
        snapHelper.attachToRecyclerView(view);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The center hook runs before the superclass applies the scroll.
        centerHorizontal();
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        centerVertical();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    // No per-item effect is applied while scrolling horizontally.
    private void centerHorizontal() {
    }

    // No per-item effect is applied while scrolling vertically.
    private void centerVertical() {
    }

    /**
     * Once scrolling has stopped, reports the snapped item and its position
     * to the listener.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            if (null != onItemSelectedListener && null != this.snapHelper) {
                View view = snapHelper.findSnapView(this);
                if (view == null) {
                    return;
                }
                // getPosition gives the snapped view's adapter position. When findSnapView returns
                // null, as with no children, no callback is sent.
                int position = getPosition(view);
                onItemSelectedListener.onItemSelected(view, position);
            }
        }
    }
}
