/*
 * Opens a selection popup of actions for one goods row when that row's more-actions button is
 * clicked, and hands the chosen entry to ActionSelectListener.
 */
package com.obnovia.stocktake.ui.activity;

import android.view.View;

import com.obnovia.stocktake.model.GoodsItem;
import com.obnovia.stocktake.popup.SelectPopup;

import java.util.List;

class ItemActionListener implements View.OnClickListener {

    final ScanGoodsDetailActivity activity;
    final List list;
    final GoodsItem goods;

    ItemActionListener(ScanGoodsDetailActivity activity, List list, GoodsItem goods) {
        this.activity = activity;
        this.list = list;
        this.goods = goods;
    }

    @Override
    public void onClick(View view) {
        // Each click builds a new popup bound to this row's activity and goods. The list entries'
        // ids must be those that ActionSelectListener switches on.
        SelectPopup popup = new SelectPopup(activity,
                "选择操作类型",
                list,
                -1,
                new ActionSelectListener(this));
        popup.showPopup();
    }
}
