/*
 * Sends a choice from the more-actions popup to one of four follow-up screens for the goods row
 * whose button was clicked. ItemActionListener supplies the row's goods and the activity, and the
 * activity's scanCode decides which value is passed on. Ids "0" to "3" open stock out, stock in,
 * inventory and quick price change; any other id does nothing.
 */
package com.obnovia.stocktake.ui.activity;

import android.text.TextUtils;

import app.util.AndroidUtil;

import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.TreeNode;

/**
 * Reads its state through the ItemActionListener it was built with. A popup therefore always acts
 * on the row whose button was clicked and on the activity's current scanCode.
 */
class ActionSelectListener implements OnItemSelectListener {

    /**
     * The source of the activity, its scanCode and the selected goods. Nothing is copied, so
     * scanCode is read at the moment of selection.
     */
    final ItemActionListener itemListener;

    ActionSelectListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onSelect(TreeNode data) {
        // Ids are compared ignoring case and must match exactly. Each of the four branches applies
        // the same target rule and differs only in the screen it starts.
        if (data.getId().equalsIgnoreCase("0")) {
            // For a digits-only scan code, the goods barcode is passed when it contains the scan
            // code, and the scan code itself is passed otherwise. For example, scan "6901" with
            // barcode "6901234" passes "6901234"; with barcode "5550" it passes "6901".
            if (AndroidUtil.isDigitsOnly(itemListener.activity.scanCode)) {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode) &&
                        itemListener.goods.goodsBarcode.contains(itemListener.activity.scanCode)) {
                    NewStockOutActivity.startWithScanCode(itemListener.activity,
                            itemListener.goods.goodsBarcode);
                } else {
                    NewStockOutActivity.startWithScanCode(itemListener.activity,
                            itemListener.activity.scanCode);
                }
            } else {
                // A scan code that is not digits-only came from a keyword search. In that case the
                // goods barcode is passed, or the goods id when the barcode is empty.
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    NewStockOutActivity.startWithScanCode(itemListener.activity,
                            itemListener.goods.goodsBarcode);
                } else {
                    NewStockOutActivity.startWithGoodsId(itemListener.activity,
                            itemListener.goods.goodsId);
                }
            }
        } else if (data.getId().equalsIgnoreCase("1")) {
            // The nesting differs from the id "0" branch, but the outcome is the same: an empty
            // barcode and a non-containing barcode both fall back to the scan code.
            if (AndroidUtil.isDigitsOnly(itemListener.activity.scanCode)) {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    if (itemListener.goods.goodsBarcode.contains(itemListener.activity.scanCode)) {
                        NewStockInActivity.startWithScanCode(itemListener.activity,
                                itemListener.goods.goodsBarcode);
                    } else {
                        NewStockInActivity.startWithScanCode(itemListener.activity,
                                itemListener.activity.scanCode);
                    }
                } else {
                    NewStockInActivity.startWithScanCode(itemListener.activity,
                            itemListener.activity.scanCode);
                }
            } else {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    NewStockInActivity.startWithScanCode(itemListener.activity,
                            itemListener.goods.goodsBarcode);
                } else {
                    NewStockInActivity.startWithGoodsId(itemListener.activity,
                            itemListener.goods.goodsId);
                }
            }
        } else if (data.getId().equalsIgnoreCase("2")) {
            // Same rule as above, targeting the inventory screen.
            if (AndroidUtil.isDigitsOnly(itemListener.activity.scanCode)) {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    if (itemListener.goods.goodsBarcode.contains(itemListener.activity.scanCode)) {
                        NewInventoryActivity.startWithScanCode(itemListener.activity,
                                itemListener.goods.goodsBarcode);
                    } else {
                        NewInventoryActivity.startWithScanCode(itemListener.activity,
                                itemListener.activity.scanCode);
                    }
                } else {
                    NewInventoryActivity.startWithScanCode(itemListener.activity,
                            itemListener.activity.scanCode);
                }
            } else {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    NewInventoryActivity.startWithScanCode(itemListener.activity,
                            itemListener.goods.goodsBarcode);
                } else {
                    NewInventoryActivity.startWithGoodsId(itemListener.activity,
                            itemListener.goods.goodsId);
                }
            }
        } else if (data.getId().equalsIgnoreCase("3")) {
            // Same rule as above, targeting the quick price change screen.
            if (AndroidUtil.isDigitsOnly(itemListener.activity.scanCode)) {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    if (itemListener.goods.goodsBarcode.contains(itemListener.activity.scanCode)) {
                        QuickPriceChangeActivity.startWithScanCode(itemListener.activity,
                                itemListener.goods.goodsBarcode);
                    } else {
                        QuickPriceChangeActivity.startWithScanCode(itemListener.activity,
                                itemListener.activity.scanCode);
                    }
                } else {
                    QuickPriceChangeActivity.startWithScanCode(itemListener.activity,
                            itemListener.activity.scanCode);
                }
            } else {
                if (!TextUtils.isEmpty(itemListener.goods.goodsBarcode)) {
                    QuickPriceChangeActivity.startWithScanCode(itemListener.activity,
                            itemListener.goods.goodsBarcode);
                } else {
                    QuickPriceChangeActivity.startWithGoodsId(itemListener.activity,
                            itemListener.goods.goodsId);
                }
            }
        }
    }
}
