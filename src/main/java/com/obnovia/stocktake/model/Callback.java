/*
 * Declares one no-argument, no-result method, onComplete, for implementers to supply.
 */
package com.obnovia.stocktake.model;

public interface Callback {
    void onComplete();
}
