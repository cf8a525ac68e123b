/*
 * Shows a full-screen list of Goods as soon as it is constructed and reports which row was tapped.
 * The adapter starts with curPos highlighted. A row tap moves the highlight, closes the window and
 * passes the row position to ResultListener. A tap on the background closes the window with no
 * callback.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.model2.Goods;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PopupSelectAdapter;

import java.util.List;

public class SelectPopup extends PopupWindow {

    private PopupWindow popupWindow;
    private View contentView;
    private PopupSelectAdapter adapter;

    public interface ResultListener {
        void onResult(int pos);
    }

    public SelectPopup(Context context, List<Goods> list, int curPos, ResultListener resultListener) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select, null);
        RelativeLayout parent = contentView.findViewById(R.id.parent_view_cl);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from here skips resultListener, so the caller hears nothing when the
                // user taps outside the list.
                popupWindow.dismiss();
            }
        });
        final ListView listView=contentView.findViewById(R.id.select_recycler_view);
        adapter=new PopupSelectAdapter(context);
        listView.setAdapter(adapter);
        // curPos is an index into list. The listener later gets the same kind of row position
        // back, not a Goods.
        adapter.setSelectedPosition(curPos);
        adapter.setItems(list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // The window is closed first and the listener is called afterwards with the tapped
                // position. A null listener just closes the window.
                popupWindow.dismiss();
                if(resultListener!=null){
                    resultListener.onResult(position);
                }
            }
        });

         popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // With clipping disabled, the window may extend past the screen bounds and cover the full
        // display.
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Because the constructor shows the window, each new instance appears at once; there is no
        // separate show method.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


}
