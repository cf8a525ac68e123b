/*
 * Callback with no arguments or result, run when an action happens.
 */
package com.obnovia.stocktake.adapter;

public interface ActionCallback {
    public void onAction();
}
