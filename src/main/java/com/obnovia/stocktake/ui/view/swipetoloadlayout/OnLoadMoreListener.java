package com.obnovia.stocktake.ui.view.swipetoloadlayout;

/**
 * Listener for load-more requests; the implementer fetches the next items.
 */
public interface OnLoadMoreListener {

    /**
     * Called when more items should be loaded.
     */
    void onLoadMore();
}
