/*
 * Filters the supplier list on every edit of the search field, storing the matches in the popup's
 * filteredList and showing them in its adapter. Exactly one match schedules DelayedSelectTask 500
 * ms later, and no match shows a toast.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

class SearchTextWatcher implements TextWatcher {
    final SupplierSearchPopup popup;
    final OnItemSelectListener listener;
    final List items;
    final Context context;

    SearchTextWatcher(SupplierSearchPopup popup, List items, OnItemSelectListener listener, Context context) {

        this.popup = popup;
        this.items = items;
        this.listener = listener;
        this.context = context;

    }

    public void afterTextChanged(Editable editable) {
        String s = editable.toString();

        // A new list replaces the popup's field on each edit, and both the popup's row-click
        // handler and DelayedSelectTask read that field.
        popup.filteredList = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {

            // Case-sensitive substring match on tag; an empty query matches every item, and each
            // element of items must be a TreeNode.
            if (((TreeNode) items.get(i)).tag.contains(s))
                popup.filteredList.add((TreeNode) items.get(i));
        }

        if (popup.filteredList.size() >= 1) {
            popup.adapter.setItems(popup.filteredList);

            // a single match is picked automatically after a short delay
            if (popup.filteredList.size() == 1) {
                popup.searchEdit.postDelayed(new DelayedSelectTask(this), 500L);
            }
        } else {
            // The adapter is not updated here, so the list keeps its previous rows while
            // filteredList is empty.
            Toast.makeText(context, "该编号不存在", Toast.LENGTH_SHORT).show();
        }
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {

    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {

    }
}
