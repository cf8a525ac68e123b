/*
 * Presents a caller-supplied list of OptionItems as a single-choice list in a full-screen window
 * with an optional title. The constructor builds the window without showing it. show displays it
 * centred, and reset moves the mark back to the first row. Tapping a row marks it, dismisses the
 * window and reports the tapped item from the caller's list.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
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

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.List;

public class SelectPopup2 extends PopupWindow {
    public interface OnSelectListener {
        void onSelected(OptionItem item);
    }

    private View contentView;
    private OptionAdapter adapter;
    private PopupWindow popupWindow;

    public SelectPopup2(Context context, String title, final List<OptionItem> items, int defaultOptionIndex, final OnSelectListener listener){
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select2, null);
        ConstraintLayout parentView = (ConstraintLayout) contentView.findViewById(R.id.parent_view_cl);
        // Tapping the root view dismisses the window without reporting a choice.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // A null or empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) contentView.findViewById(R.id.select_title);
            titleView.setText(title);
        }

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new OptionAdapter(context);
        recyclerView.setAdapter(adapter);
        // A negative or out-of-range index simply leaves every row unmarked.
        adapter.setSelectedPosition(defaultOptionIndex);
        adapter.setItems(items);
        adapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String item) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
                if (listener != null) {
                    // Reads from the caller's list, not the adapter's copy, so positions line up
                    // only while that list is unchanged since construction.
                    listener.onSelected(items.get(position));
                }
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Marks the first row and refreshes the list without calling the listener.
     */
    public void reset() {
        adapter.setSelectedPosition(0);
        adapter.notifyDataSetChanged();
    }

    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
