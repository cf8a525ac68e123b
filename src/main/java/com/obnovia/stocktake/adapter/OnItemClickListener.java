package com.obnovia.stocktake.adapter;

/**
 * Row click callback. The adapters shown always pass an empty shotType.
 */
public interface OnItemClickListener {
    void onItemClick(int position, String shotType);
}
