/*
 * Displays a full-screen, transparent waiting overlay inflated from waitting_popup_st. The
 * constructor only builds the inner PopupWindow, show() displays it centred, and close() dismisses
 * it, so show() must come after construction and the owner calls close() when the work is done.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;

public class WaitingPopup extends PopupWindow {
    private PopupWindow popupWindow;
    private View contentView;

    public WaitingPopup(Context mContext) {
        contentView = LayoutInflater.from(mContext).inflate(R.layout.waitting_popup_st, null);

        // A click on popup_untouch_rl also dismisses the inner window, so a tap can end the wait
        // before close() is called.
        RelativeLayout okTv = (RelativeLayout) contentView.findViewById(IdResources.popup_untouch_rl);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Focusable, so key events go to the overlay rather than to the screen beneath it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 透明背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }


    public void close(){
        popupWindow.dismiss();
    }

    /**
     * Needs the constructor to have built popupWindow; it can be called again after close()
     * because the same window is reused.
     */
    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

}
