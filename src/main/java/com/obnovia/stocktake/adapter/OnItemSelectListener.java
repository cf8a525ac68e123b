/*
 * Callback that receives the TreeNode a user selected.
 */
package com.obnovia.stocktake.adapter;

import com.obnovia.stocktake.model.TreeNode;

public interface OnItemSelectListener {
    public void onSelect(TreeNode node);
}
