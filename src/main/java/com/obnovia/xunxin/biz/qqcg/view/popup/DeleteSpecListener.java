/*
 * Click handler for the spec editor's delete button: it checks whether the group can be deleted,
 * totals stock into a warning and opens a confirmation dialog. The removal itself only happens
 * when DeleteConfirmListener, which reads this object's fields, handles the confirm button.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.model2.ItemGroup;
import app.model2.Goods;

import com.obnovia.lib.view.ConfirmDialog;

import java.util.List;

class DeleteSpecListener implements View.OnClickListener {
    final SpecNameEditPopup popup;
    final List items;
    final Context context;
    final SpecNameEditPopup.ResultCallback callback;
    final List goodsList;
    /**
     * Position of the edited group in items; DeleteConfirmListener removes by this position.
     */
    final int index;

    DeleteSpecListener(SpecNameEditPopup popup, List items, Context context, SpecNameEditPopup.ResultCallback callback, List goodsList, int index) {
        this.popup = popup;
        this.items = items;
        this.context = context;
        this.callback = callback;
        this.goodsList = goodsList;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // The list must keep at least one group, so deleting its only group shows a toast and
        // stops.
        if (items.size() == 1 && items.contains(popup.spec)) {
            Toast.makeText(context, "剩一个规格，无法删除", Toast.LENGTH_SHORT).show();
            return;
        } else if (!items.contains(popup.spec)) {
            if (callback != null) {
                callback.onResult("");
            }
            popup.popupWindow.dismiss();
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // The warning sums stock for every group whose expanded flag is set, over the goods
            // whose specs contain one of that group's numeric item ids.
            if (((ItemGroup) items.get(i)).expanded) {
                double hasInventory = 0;
                for (int j = 0; j < ((ItemGroup) items.get(i)).items.size(); j++) {
                    String specId = ((ItemGroup) items.get(i)).items.get(j).id;
                    if (TextUtils.isDigitsOnly(specId)) {
                        for (int k = 0; k < goodsList.size(); k++) {
                            if (((Goods) goodsList.get(k)).specs.contains(specId)) {
                                if (!TextUtils.isEmpty(((Goods) goodsList.get(k)).stock)) {
                                    // Only positive stock is added, and a non-numeric stock string
                                    // makes Double.valueOf throw. Example: stocks 3 and 2 total
                                    // 5.0, which the message shows as "5.0".
                                    double stock = Double.valueOf(((Goods) goodsList.get(k)).stock);
                                    if (stock > 0) {
                                        hasInventory += stock;
                                    }
                                }
                            }

                        }
                    }
                }
                if (hasInventory > 0) {
                    stringBuilder.append("将有").append(hasInventory).append("个").append(((ItemGroup) items.get(i)).title).append("相关的库存信息会被删除！");
                }
            }
        }

        final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
        dialog.setTitle("确定删除该规格组合？");
        dialog.setMessage(stringBuilder.toString());
        // Confirming hands off to DeleteConfirmListener; until then nothing is removed.
        dialog.setPositiveButton(new DeleteConfirmListener(this,dialog), "确定");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {

            }
        }, "取消");
        dialog.show();
    }
}
