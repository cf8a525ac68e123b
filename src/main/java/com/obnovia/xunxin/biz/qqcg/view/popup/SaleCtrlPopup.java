/*
 * Builds and immediately shows a full-screen dialog with two on/off chips for a Goods2's
 * online-sale and pickup-sale controls. Each chip is styled from its flag when the dialog is
 * built. Each tap flips that flag on the goods object itself and restyles the chip, so changes
 * apply without any confirm step. Confirm and the backdrop only dismiss; the dismiss listener then
 * calls the caller's listener, which can read the updated flags from the same object.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.Goods2;

import com.obnovia.xunxin.biz.qqcg.R;

public class SaleCtrlPopup extends PopupWindow {

    private PopupWindow popupWindow;
    private View contentView;

    public SaleCtrlPopup(Context context, Goods2 good, OnPopupDismissedListener listener) {

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_xslx_set, null);

        //在线商城销售控制
        final TextView onlineSaleTv = (TextView) contentView.findViewById(R.id.online_sale_ctrl);
        // A flag of exactly 1 gets the red filled style with red text (255, 94, 76); any other
        // value gets the gray outline with dark gray text (51, 51, 51).
        int color = Color.rgb(51, 51, 51);
        if (good.onlineSaleCtrl == 1) {
            onlineSaleTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            color = Color.rgb(255, 94, 76);
        } else {
            onlineSaleTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
        }
        onlineSaleTv.setTextColor(color);
        onlineSaleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A flag of 1 becomes 0, and any other value, including 0, becomes 1.
                if (good.onlineSaleCtrl == 1) {
                    good.onlineSaleCtrl = 0;
                    onlineSaleTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    onlineSaleTv.setTextColor(Color.rgb(51, 51, 51));
                } else {
                    good.onlineSaleCtrl = 1;
                    onlineSaleTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    onlineSaleTv.setTextColor(Color.rgb(255, 94, 76));
                }
            }
        });

        //自取销售控制
        final TextView pickupSaleTv = (TextView) contentView.findViewById(R.id.pickup_sale_ctrl);
        // Same styling rule as the online chip, applied to pickupSaleCtrl.
        int color2 = Color.rgb(51, 51, 51);
        if (good.pickupSaleCtrl == 1) {
            pickupSaleTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            color2 = Color.rgb(255, 94, 76);
        } else {
            pickupSaleTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
        }
        pickupSaleTv.setTextColor(color2);
        pickupSaleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the online chip, applied to pickupSaleCtrl.
                if (good.pickupSaleCtrl == 1) {
                    good.pickupSaleCtrl = 0;
                    pickupSaleTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    pickupSaleTv.setTextColor(Color.rgb(51, 51, 51));
                } else {
                    good.pickupSaleCtrl = 1;
                    pickupSaleTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    pickupSaleTv.setTextColor(Color.rgb(255, 94, 76));
                }
            }
        });

        RelativeLayout popup_untouch_rl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        popup_untouch_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        TextView sure_bt = (TextView) contentView.findViewById(R.id.sure_bt);
        // Confirm saves nothing itself, because each tap has already written its flag.
        sure_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Runs on every close that goes through popupWindow.dismiss, including confirm and the
        // backdrop tap, so the listener hears about each close.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null)
                    listener.onDismissed();
            }
        });

        // Shown centered straight away, so the caller never calls show itself.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    public interface OnPopupDismissedListener {
        void onDismissed();
    }
}
