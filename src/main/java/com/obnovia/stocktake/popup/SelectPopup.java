/*
 * Builds a full-screen single-choice list from popup_select_st but does not show it; showPopup
 * displays it and closePopup removes it. Tapping a row highlights it, dismisses the window and
 * passes the matching entry of items to the listener. Tapping the backdrop just dismisses, with no
 * selection.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.SelectItemAdapter;
import com.obnovia.stocktake.model.TreeNode;

import java.util.List;

/**
 * 单选项
 */
public class SelectPopup extends PopupWindow {
    private PopupWindow popupWindow;
    private View contentView;

    private SelectItemAdapter adapter;


    public SelectPopup(Context context, String title, List<TreeNode> items, int selectedIndex, OnItemSelectListener listener) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_st, null);
        ConstraintLayout mConstraintLayout = contentView.findViewById(IdResources.parent_view_cl);
        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView titleTV = contentView.findViewById(IdResources.select_title);
        // A null or empty title leaves whatever text the layout gives select_title.
        if(!TextUtils.isEmpty(title)){
            titleTV.setText(title);
        }
        RecyclerView recyclerView = contentView.findViewById(IdResources.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SelectItemAdapter(context);
        recyclerView.setAdapter(adapter);
        // selectedIndex is the row highlighted when the list first appears.
        adapter.setSelectedPosition(selectedIndex);
        adapter.setItems(items);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                // The highlight is refreshed even though the window closes right after, so it is
                // already correct if the same popup is shown again.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
                if(listener!=null){
                    // position indexes the same items list handed to the adapter, so the caller
                    // should not resize that list while the popup is in use.
                    listener.onSelect(items.get(position));
                }
            }
        });


        // Full-screen and focusable, so taps outside the list body reach parent_view_cl and close
        // the window.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false); //设置弹框延伸到状态栏底部
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    public void closePopup(){
        popupWindow.dismiss();
    }

    /**
     * Can be called again after a dismissal, since the constructor built the window once and keeps
     * it.
     */
    public void showPopup() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

}
