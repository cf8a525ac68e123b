package com.obnovia.stocktake.adapter;

/**
 * Row click callback. Most adapters pass an empty tag; some tell a row's buttons apart by it
 * ("batch", "code", "button", "long").
 */
public interface OnItemClickListener {
    void onItemClick(int position, String tag);
}
