/*
 * Base class for load-more footers: a FrameLayout whose load-more trigger and swipe-state
 * callbacks all have empty bodies. A subclass overrides only the callbacks it reacts to and can
 * still be passed wherever either interface is expected.
 */
package com.obnovia.stocktake.ui.view.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LoadMoreFooterBaseView extends FrameLayout implements LoadMoreTrigger, SwipeStateListener {

    /**
     * The shorter constructors chain to the three-argument one, passing no attributes and a zero
     * default style attribute, so subclasses need only forward to super in that one.
     */
    public LoadMoreFooterBaseView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreFooterBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * implements {@link LoadMoreTrigger#startLoadMore()}
     */
    @Override
    public void startLoadMore() {
        
    }

    /**
     * implements {@link SwipeStateListener#onMove(int, boolean, boolean)}}
     */
    @Override
    public void onMove(int yScrolled, boolean isComplete, boolean automatic) {

    }

    /**
     * implements {@link SwipeStateListener#onRelease2()} }
     */
    @Override
    public void onRelease2() {

    }

    /**
     * implements {@link SwipeStateListener#onPrepare2()} }
     */
    @Override
    public void onPrepare2() {

    }

    /**
     * implements {@link SwipeStateListener#onReset()} }
     */
    @Override
    public void onReset() {
        
    }

    /**
     * implements {@link SwipeStateListener#onComplete()} }
     */
    @Override
    public void onComplete() {

    }

}
