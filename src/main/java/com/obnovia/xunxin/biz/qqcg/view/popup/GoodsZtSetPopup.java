/*
 * Shows a full-screen popup with four toggle chips that flip the isHot, isSpecial, isChains and
 * isAbroad flags of the Goods2 passed in. Each tap writes its flag straight into that object, so
 * the caller sees the new values once the popup closes; nothing is saved or sent here. The
 * constructor binds all listeners first, then builds and shows an inner PopupWindow kept in
 * popupWindow. The dismiss handlers read that field only when clicked. Every way of closing goes
 * through that window's dismiss listener, which is how the caller learns it can read the flags
 * back.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.Goods2;

import com.obnovia.xunxin.biz.qqcg.R;

/**
 * The instance itself is never shown; the separate window held in popupWindow is what appears and
 * is dismissed.
 */
public class GoodsZtSetPopup extends PopupWindow {
    private View contentView;
    /**
     * Assigned at the end of the constructor; the click handlers dereference it only at click
     * time, after it has been set.
     */
    private PopupWindow popupWindow;

    /**
     * Called once per dismissal, whichever control closed the popup.
     */
    public interface DismissListener {
        void onDismissed();
    }

    public GoodsZtSetPopup(Context context, final Goods2 goods, final DismissListener dismissListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_zt_set, null);

        final TextView isHotTv = (TextView) contentView.findViewById(R.id.is_hot_tv);
        // The initial style mirrors the stored flag: 1 draws the on style
        // (solid_red_stroke_red_r10, text rgb ff5e4c), any other value draws the off style
        // (stroke_graye0_r10, text rgb 333333).
        if (goods.isHot == 1) {
            isHotTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            isHotTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
        } else {
            isHotTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
            isHotTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        }
        isHotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the value 1: a flag of 1 becomes 0, and any other value, such as 0 or
                // 2, becomes 1, so after one tap the field holds only 0 or 1. The style is
                // switched together with the field so the chip always matches it.
                if (goods.isHot == 1) {
                    goods.isHot = 0;
                    isHotTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    isHotTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                } else {
                    goods.isHot = 1;
                    isHotTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    isHotTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
                }
            }
        });


        // Same on/off rule and styles as the hot chip, applied to isSpecial.
        final TextView isSpecialTv = (TextView) contentView.findViewById(R.id.is_special_tv);
        if (goods.isSpecial == 1) {
            isSpecialTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            isSpecialTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
        } else {
            isSpecialTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
            isSpecialTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        }
        isSpecialTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.isSpecial == 1) {
                    goods.isSpecial = 0;
                    isSpecialTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    isSpecialTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                } else {
                    goods.isSpecial = 1;
                    isSpecialTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    isSpecialTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
                }
            }
        });


        // Same on/off rule and styles as the hot chip, applied to isChains.
        final TextView isChainsTv = (TextView) contentView.findViewById(R.id.is_chains_tv);
        if (goods.isChains == 1) {
            isChainsTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            isChainsTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
        } else {
            isChainsTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
            isChainsTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        }
        isChainsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.isChains == 1) {
                    goods.isChains = 0;
                    isChainsTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    isChainsTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                } else {
                    goods.isChains = 1;
                    isChainsTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    isChainsTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
                }
            }
        });


        // Same on/off rule and styles as the hot chip, applied to isAbroad.
        final TextView isAbroadTv = (TextView) contentView.findViewById(R.id.is_abroad_tv);
        if (goods.isAbroad == 1) {
            isAbroadTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
            isAbroadTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
        } else {
            isAbroadTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
            isAbroadTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        }
        isAbroadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.isAbroad == 1) {
                    goods.isAbroad = 0;
                    isAbroadTv.setBackgroundResource(R.drawable.stroke_graye0_r10);
                    isAbroadTv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                } else {
                    goods.isAbroad = 1;
                    isAbroadTv.setBackgroundResource(R.drawable.solid_red_stroke_red_r10);
                    isAbroadTv.setTextColor(Color.rgb(0xff, 0x5e, 0x4c));
                }
            }
        });

        RelativeLayout untouchRl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        untouchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Confirm only closes the popup. The chip taps already wrote the flags, so there is no
        // separate commit step, and closing by the backdrop keeps the changes too.
        TextView sureBt = (TextView) contentView.findViewById(R.id.sure_bt);
        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // MATCH_PARENT in both directions with focusable set to true gives a full-screen window
        // that takes key input, so the back key can also dismiss it.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set because on older platform versions PopupWindow only handles
        // outside-touch and back-key dismissal when it has one.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // A null listener is allowed; dismissal then just closes the window.
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });
        // The popup appears as soon as the constructor runs; there is no separate show call.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


}
