package com.obnovia.stocktake.model;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One listener can serve several tappable views in a row, told apart by tag.
 */
public interface OnItemClickListener {
    /**
     * @param position 点击的数据索引
     * @param tag      点击的标识
     * @param holder   与View绑定的ViewHolder
     */
    void onItemClick(int position, String tag, RecyclerView.ViewHolder holder);
}
