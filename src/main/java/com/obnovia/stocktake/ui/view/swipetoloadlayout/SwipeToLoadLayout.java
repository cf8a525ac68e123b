/*
 * Moves the scrolling target view by a vertical offset and lays the header out above it and the
 * footer below it, so dragging reveals one of them. The touch methods turn a drag into that offset
 * and into a status whose sign picks the side. startRefresh, startLoadMore and reset set status,
 * offset and child visibility together, and setTargetOffset lays the children out again at once.
 * Header and footer views that implement SwipeStateListener, RefreshTrigger or LoadMoreTrigger are
 * told of each step.
 */
package com.obnovia.stocktake.ui.view.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.obnovia.stocktake.IdResources;

/**
 * Pull-to-refresh and pull-to-load-more container. Its children are found by id:
 * swipe_refresh_header (optional, above), swipe_target (the scrolling list) and
 * swipe_load_more_footer (optional, below). Pulling the list down while it is at its top moves the
 * header in; releasing once the header is fully shown starts a refresh. Pulling up while the list is
 * at its bottom does the same with the footer and starts a load-more. The caller ends either with
 * setRefreshing(false) / setLoadingMore(false).
 */
public class SwipeToLoadLayout extends ViewGroup {

    /**
     * Negative statuses belong to the header side and positive ones to the footer side; reset()
     * and the touch code test only the sign. Within a side the magnitude grows from swiping (1) to
     * release (2) to active (3).
     */
    private static final int STATUS_REFRESHING = -3;
    private static final int STATUS_RELEASE_TO_REFRESH = -2;
    private static final int STATUS_SWIPING_TO_REFRESH = -1;
    private static final int STATUS_DEFAULT = 0;
    private static final int STATUS_SWIPING_TO_LOAD_MORE = 1;
    private static final int STATUS_RELEASE_TO_LOAD_MORE = 2;
    private static final int STATUS_LOADING_MORE = 3;

    /** Finger travel is halved, so the list follows the finger at half speed. */
    private static final float DRAG_RATIO = 0.5f;

    private View headerView;
    private View targetView;
    private View footerView;
    /**
     * Set in onMeasure and kept at least 1; pulling the target at least this far makes a release
     * start the refresh or the load.
     */
    private int headerHeight;
    private int footerHeight;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;

    private int status = STATUS_DEFAULT;
    /** Current offset of the target: positive while the header shows, negative for the footer. */
    private int targetOffset;

    private final int touchSlop;
    /**
     * Offsets are measured from this down position, not added up move by move, so the slop
     * distance counts toward the pull.
     */
    private float initDownY;
    private float lastY;
    /**
     * True once a move passes the slop in a direction the target cannot scroll; while it is true
     * the layout takes the gesture away from its child.
     */
    private boolean dragging;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    /** Children added in code (not inflated) are found on the first measure instead. */
    private void findChildren() {
        headerView = findViewById(IdResources.swipe_refresh_header);
        targetView = findViewById(IdResources.swipe_target);
        footerView = findViewById(IdResources.swipe_load_more_footer);
        if (headerView != null) {
            headerView.setVisibility(GONE);
        }
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    public boolean isRefreshing() {
        return status == STATUS_REFRESHING;
    }

    public boolean isLoadingMore() {
        return status == STATUS_LOADING_MORE;
    }

    /**
     * true shows the header and calls the refresh listener (unless already refreshing); false ends
     * a running refresh and hides the header.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // A start from code skips the swiping statuses and goes straight to the fully shown
            // header; with no header, or with refresh disabled, nothing happens.
            if (status != STATUS_REFRESHING && refreshEnabled && headerView != null) {
                startRefresh();
            }
        } else if (status == STATUS_REFRESHING || status < STATUS_DEFAULT) {
            if (headerView instanceof SwipeStateListener) {
                ((SwipeStateListener) headerView).onComplete();
            }
            reset();
        }
    }

    /**
     * true shows the footer and calls the load-more listener (unless already loading); false ends
     * a running load and hides the footer.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore) {
            if (status != STATUS_LOADING_MORE && loadMoreEnabled && footerView != null) {
                startLoadMore();
            }
        } else if (status == STATUS_LOADING_MORE || status > STATUS_DEFAULT) {
            if (footerView instanceof SwipeStateListener) {
                ((SwipeStateListener) footerView).onComplete();
            }
            reset();
        }
    }

    private void startRefresh() {
        // Status is set before the listeners run, so a listener that calls isRefreshing() sees
        // true, and one that calls setRefreshing(false) right away is handled by reset().
        status = STATUS_REFRESHING;
        headerView.setVisibility(VISIBLE);
        // An offset equal to the header height puts the header's top at the top padding, so it is
        // fully shown.
        setTargetOffset(headerHeight);
        if (headerView instanceof RefreshTrigger) {
            ((RefreshTrigger) headerView).onRefresh();
        }
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private void startLoadMore() {
        status = STATUS_LOADING_MORE;
        footerView.setVisibility(VISIBLE);
        setTargetOffset(-footerHeight);
        if (footerView instanceof LoadMoreTrigger) {
            ((LoadMoreTrigger) footerView).startLoadMore();
        }
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    private void reset() {
        // The old status is kept because its sign decides which child gets onReset and is hidden
        // once status is cleared.
        int old = status;
        status = STATUS_DEFAULT;
        // Offset 0 puts the header just above the top padding edge and the footer just below the
        // bottom padding edge.
        setTargetOffset(0);
        if (old < STATUS_DEFAULT && headerView != null) {
            if (headerView instanceof SwipeStateListener) {
                ((SwipeStateListener) headerView).onReset();
            }
            headerView.setVisibility(GONE);
        } else if (old > STATUS_DEFAULT && footerView != null) {
            if (footerView instanceof SwipeStateListener) {
                ((SwipeStateListener) footerView).onReset();
            }
            footerView.setVisibility(GONE);
        }
    }

    private void setTargetOffset(int offset) {
        targetOffset = offset;
        // requestLayout schedules a full pass, while layoutChildren moves the children now, using
        // the measured sizes already known.
        requestLayout();
        layoutChildren();
        invalidate();
    }

    private boolean canTargetScrollUp() {
        // canScrollVertically(-1) is true while the list is not at its top; a missing target
        // counts as unable to scroll.
        return targetView != null && targetView.canScrollVertically(-1);
    }

    private boolean canTargetScrollDown() {
        return targetView != null && targetView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only records the start; the down event itself is left to the child, so taps and
                // list scrolling still work.
                initDownY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A running refresh or load never starts a new drag.
                if (status == STATUS_REFRESHING || status == STATUS_LOADING_MORE) {
                    break;
                }
                float dy = ev.getY() - initDownY;
                // Example: with a touch slop of 16 px, a finger 20 px down while the list is at
                // its top and a header is present sets dragging, and later events go to
                // onTouchEvent.
                if (dy > touchSlop && refreshEnabled && headerView != null && !canTargetScrollUp()) {
                    dragging = true;
                } else if (dy < -touchSlop && loadMoreEnabled && footerView != null && !canTargetScrollDown()) {
                    dragging = true;
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initDownY = lastY = ev.getY();
                // Claims the gesture when no child took the down event, so the following moves
                // reach this method.
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (status == STATUS_REFRESHING || status == STATUS_LOADING_MORE) {
                    return true;
                }
                // Half of the finger travel from the down point, truncated. A finger 250 px down
                // gives 125, which with a 120 px header is RELEASE_TO_REFRESH; 200 px gives 100
                // and SWIPING_TO_REFRESH.
                int offset = (int) ((ev.getY() - initDownY) * DRAG_RATIO);
                lastY = ev.getY();
                if (offset > 0 && refreshEnabled && headerView != null) {
                    // Reversing direction within one gesture first ends the footer side, so
                    // onPrepare2 below runs for the header.
                    if (status > STATUS_DEFAULT) {
                        reset();
                    }
                    if (status == STATUS_DEFAULT) {
                        headerView.setVisibility(VISIBLE);
                        if (headerView instanceof SwipeStateListener) {
                            ((SwipeStateListener) headerView).onPrepare2();
                        }
                    }
                    // Worked out again on every move, so pulling back under the header height
                    // returns to the swiping status.
                    status = offset >= headerHeight ? STATUS_RELEASE_TO_REFRESH : STATUS_SWIPING_TO_REFRESH;
                    setTargetOffset(offset);
                    if (headerView instanceof SwipeStateListener) {
                        ((SwipeStateListener) headerView).onMove(offset, false, false);
                    }
                } else if (offset < 0 && loadMoreEnabled && footerView != null) {
                    // Mirror of the header case with the sign flipped: footerHeight is compared
                    // with -offset.
                    if (status < STATUS_DEFAULT) {
                        reset();
                    }
                    if (status == STATUS_DEFAULT) {
                        footerView.setVisibility(VISIBLE);
                        if (footerView instanceof SwipeStateListener) {
                            ((SwipeStateListener) footerView).onPrepare2();
                        }
                    }
                    status = -offset >= footerHeight ? STATUS_RELEASE_TO_LOAD_MORE : STATUS_SWIPING_TO_LOAD_MORE;
                    setTargetOffset(offset);
                    if (footerView instanceof SwipeStateListener) {
                        ((SwipeStateListener) footerView).onMove(offset, false, false);
                    }
                }
                // Moves are always consumed; an offset of 0, or a direction that is disabled or
                // has no child, changes nothing.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Cancel is handled like up, so a release status reached before a cancel still
                // starts the refresh or the load.
                if (status == STATUS_RELEASE_TO_REFRESH) {
                    if (headerView instanceof SwipeStateListener) {
                        ((SwipeStateListener) headerView).onRelease2();
                    }
                    startRefresh();
                } else if (status == STATUS_RELEASE_TO_LOAD_MORE) {
                    if (footerView instanceof SwipeStateListener) {
                        ((SwipeStateListener) footerView).onRelease2();
                    }
                    startLoadMore();
                } else if (status != STATUS_REFRESHING && status != STATUS_LOADING_MORE) {
                    reset();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (targetView == null) {
            findChildren();
        }
        if (targetView != null) {
            // Each child is measured with the full parent specs, so each may be as tall as the
            // layout itself.
            measureChildWithMargins(targetView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (headerView != null) {
            measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            headerHeight = Math.max(headerView.getMeasuredHeight(), 1);
        }
        if (footerView != null) {
            measureChildWithMargins(footerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            footerHeight = Math.max(footerView.getMeasuredHeight(), 1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int height = getMeasuredHeight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (targetView != null) {
            int targetTop = top + targetOffset;
            targetView.layout(left, targetTop, left + targetView.getMeasuredWidth(), targetTop + targetView.getMeasuredHeight());
        }
        if (headerView != null) {
            // Example: with top padding 0, an offset of 60 and a 120 px header, the header spans
            // -60 to 60 and the target starts at 60.
            int headerTop = top + targetOffset - headerView.getMeasuredHeight();
            headerView.layout(left, headerTop, left + headerView.getMeasuredWidth(), headerTop + headerView.getMeasuredHeight());
        }
        if (footerView != null) {
            // The footer hangs from the bottom padding edge and moves up with a negative offset;
            // at -footerHeight its bottom meets that edge.
            int footerTop = height - getPaddingBottom() + targetOffset;
            footerView.layout(left, footerTop, left + footerView.getMeasuredWidth(), footerTop + footerView.getMeasuredHeight());
        }
    }

    /**
     * measureChildWithMargins casts each child's params to MarginLayoutParams, so every params
     * path here produces them and checkLayoutParams rejects any other kind.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
