/*
 * Receives the price chosen in the SelectPopup that PriceSelectClickListener opens and writes it
 * into that listener's priceEdit. The option's id carries the price string, and the caret is then
 * moved to its end.
 */
package com.obnovia.stocktake.popup;

import android.widget.EditText;

import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.TreeNode;

 class PriceSelectCallback implements OnItemSelectListener {

    final PriceSelectClickListener clickListener;

    PriceSelectCallback(PriceSelectClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSelect(TreeNode item) {
        clickListener.priceEdit.setText(item.getId());
        EditText text = clickListener.priceEdit;
        text.setSelection(text.length());
    }
}
