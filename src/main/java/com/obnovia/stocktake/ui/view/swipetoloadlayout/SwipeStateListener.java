package com.obnovia.stocktake.ui.view.swipetoloadlayout;

/**
 * Callbacks for the swipe state of a header or footer view.
 */
public interface SwipeStateListener {

    /**
     * Called while the header or footer moves.
     */
    void onMove(int yScrolled, boolean isComplete, boolean automatic);

    /**
     * Both base views implement every callback here with empty bodies.
     */
    void onRelease2();

    void onPrepare2();

    void onReset();

    void onComplete();
}
