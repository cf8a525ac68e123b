package com.obnovia.stocktake.ui.view.swipetoloadlayout;

/**
 * Implemented by header views that react when a refresh starts.
 */
public interface RefreshTrigger {

    /**
     * Called when a refresh has been triggered.
     */
    void onRefresh();
}
