/*
 * Builds a full-screen list dialog for picking a depot price option from a caller-supplied
 * TreeNode list, but shows nothing until show() is called. Picking a row highlights it, closes the
 * dialog and passes that TreeNode to the OnItemSelectListener. The underlined link instead closes
 * the dialog and sends a new TreeNode with id "-100", and a tap on the background closes it
 * without any callback.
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
 * 仓库价格选择弹窗
 */
public class DepotPricePopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;
    private SelectItemAdapter adapter;

    /**
     * 仓库价格选择弹窗
     * @param title 选择标题
     * @param items 待选元素列表
     * @param selectedIndex 默认选中位置（由第0项开始）
     * @param itemListener 选择回调
     */
    public DepotPricePopup(Context context, String title, final List<TreeNode> items, int selectedIndex, final OnItemSelectListener itemListener) {
        super(context);

        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_depot_price, null);
        ConstraintLayout parentViewCl = contentView.findViewById(IdResources.parent_view_cl);
        // Background taps dismiss without calling itemListener.
        parentViewCl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        TextView lscgjTv = contentView.findViewById(IdResources.lscgj_tv);
        lscgjTv.getPaint().setUnderlineText(true); //字下加横线
        lscgjTv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The window is dismissed first, then the sentinel node is reported.
                popupWindow.dismiss();

                if(itemListener!=null) { //-100为特殊标识，不代表列表中的元素
                    itemListener.onSelect(new TreeNode("-100", ""));
                }
            }
        });

        if(!TextUtils.isEmpty(title)) {
            TextView titleTv = contentView.findViewById(IdResources.select_title);
            titleTv.setText(title);
        }

        RecyclerView recyclerView = contentView.findViewById(IdResources.select_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SelectItemAdapter(context);
        recyclerView.setAdapter(adapter);

        // selectedIndex is passed on as given, counting from 0 for the first item; its range is
        // not checked here.
        adapter.setSelectedPosition(selectedIndex);
        adapter.setItems(items);

        // position indexes the caller's items list directly, so that list must keep the same order
        // while the dialog is open.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                adapter.setSelectedPosition(position);
                // The highlight is refreshed before the window closes and the listener runs.
                adapter.notifyDataSetChanged();

                //隐藏弹窗
                popupWindow.dismiss();

                if(itemListener!=null) itemListener.onSelect(items.get(position));
            }
        });

        // A focusable full-screen window; the outer container fills it, so taps around the list
        // reach parentViewCl.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false); //允许弹窗超出屏幕边界
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Shows the prepared window centred; the constructor alone displays nothing.
     */
    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
