package com.obnovia.stocktake.ui.view.swipetoloadlayout;

/**
 * Listener for refresh requests; the implementer reloads the content.
 */
public interface OnRefreshListener {

    /**
     * Called when the content should be refreshed.
     */
    void onRefresh();
}
