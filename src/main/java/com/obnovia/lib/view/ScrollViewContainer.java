package com.obnovia.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two pages stacked vertically, each as tall as the container (e.g. goods detail above, picture
 * and text detail below). Pulling up at the end of the first page turns to the second, pulling
 * down at the top of the second turns back. The second page is only reachable while {@link #r}
 * is true (the screen sets it when there is something to show there).
 */
public class ScrollViewContainer extends ViewGroup {
    /** Whether the second page may be opened. */
    public static boolean r = true;

    private int page = 0;
    private float downY;
    private float offset;
    private boolean dragging;
    private final int touchSlop;

    public ScrollViewContainer(Context context) {
        this(context, null);
    }

    public ScrollViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int right, int b) {
        int h = getMeasuredHeight();
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            int top = (i - page) * h + (int) offset;
            getChildAt(i).layout(0, top, getMeasuredWidth(), top + h);
        }
    }

    private boolean atEdge(float dy) {
        if (getChildCount() < 2) {
            return false;
        }
        View current = getChildAt(page);
        if (page == 0) {
            return r && dy < 0 && !current.canScrollVertically(1);
        }
        return dy > 0 && !current.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && atEdge(dy)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                offset = page == 0 ? Math.min(0, dy) : Math.max(0, dy);
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(offset) > getHeight() / 4f) {
                    page = page == 0 ? 1 : 0;
                }
                offset = 0;
                dragging = false;
                requestLayout();
                return true;
            default:
                return true;
        }
    }
}
