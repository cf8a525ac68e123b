/*
 * Builds a searchable single-choice list from popup_select_supplier without showing it; showPopup
 * displays it. SearchTextWatcher, attached to the search field, filters the items and writes the
 * matches into filteredList and the adapter here. It may also post DelayedSelectTask, which
 * dismisses popupWindow and reports the single match. A row tap dismisses and reports from
 * filteredList when that list covers the tapped position, and otherwise from the full items list.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.SelectItemAdapter;
import com.obnovia.stocktake.model.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.AndroidUtil;

/**
 * 单选项
 * 可搜索
 */
public class SupplierSearchPopup extends PopupWindow {
    /**
     * Package-private along with searchEdit, adapter and filteredList because SearchTextWatcher
     * and DelayedSelectTask use them directly.
     */
    PopupWindow popupWindow;
    private View contentView;
    EditText searchEdit;
    SelectItemAdapter adapter;

    /**
     * Empty until the first edit, and empty again after an edit that matches nothing; each edit
     * replaces this list.
     */
    List<TreeNode> filteredList = new ArrayList<>();
    public SupplierSearchPopup(Context context, String title, List<TreeNode> items, int selectedIndex, OnItemSelectListener listener) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_supplier, null);
        ConstraintLayout mConstraintLayout = contentView.findViewById(IdResources.parent_view_cl);
        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        searchEdit = contentView.findViewById(IdResources.select_title);
        // The search text arrives without the soft keyboard, matching the NOT_NEEDED input mode
        // and ALWAYS_HIDDEN soft-input state set below.
        AndroidUtil.disableSoftInputOnFocus(searchEdit);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this,items,listener,context));

        RecyclerView recyclerView = contentView.findViewById(IdResources.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SelectItemAdapter(context);
        recyclerView.setAdapter(adapter);
        // -1 leaves every row unhighlighted at first.
        adapter.setSelectedPosition(-1);
        adapter.setItems(items);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {

                popupWindow.dismiss();
                if (listener != null) {
                    // Example: before any typing filteredList is empty, so tapping position 2
                    // reports items.get(2); after an edit leaving three matches, tapping position
                    // 1 reports filteredList.get(1). If the last edit matched nothing, the tap
                    // resolves against items.
                    if (filteredList.size() > position) {
                        listener.onSelect(filteredList.get(position));
                    } else {
                        listener.onSelect(items.get(position));
                    }

                }
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Same reflective mLayoutInScreen setting as in AnimatedToastPopup; failures are printed
        // and the popup keeps the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //  android.widget.PopupWindow$mLayoutInScreen
                Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

    }


    /**
     * The constructor never shows the window, so this is the only entry point for display.
     */
    public void showPopup() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

}
