/*
 * On click, opens a SelectPopup over the stored price options with an empty title and no
 * preselected index (-1). It passes the choice to a PriceSelectCallback, which reads priceEdit
 * back from this object to fill in the selected price.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.obnovia.stocktake.model.TreeNode;

import java.util.List;

class PriceSelectClickListener implements View.OnClickListener {

    final Context context;
    /**
     * Package-visible so that PriceSelectCallback can write the selected price into it.
     */
    final EditText priceEdit;
    final List priceOptions;

    PriceSelectClickListener(
            GoodsStockInPopup goodsStockInPopup,
            Context context,
            List priceOptions,
            EditText priceEdit
    ) {
        this.context = context;
        this.priceOptions = priceOptions;
        this.priceEdit = priceEdit;
    }

    @Override
    public void onClick(View v) {
        new SelectPopup(context, "", priceOptions, -1, new PriceSelectCallback (this) ).showPopup();
    }


}
