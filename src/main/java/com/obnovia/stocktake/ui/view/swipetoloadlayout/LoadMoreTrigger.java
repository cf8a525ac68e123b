package com.obnovia.stocktake.ui.view.swipetoloadlayout;

/**
 * Implemented by footer views that react when loading more starts.
 */
public interface LoadMoreTrigger {

    /**
     * Called when loading more has been triggered.
     */
    void startLoadMore();
}
