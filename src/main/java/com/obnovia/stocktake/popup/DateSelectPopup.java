/*
 * Shows a full-screen popup that lets the user pick a date for one stocktake item and reports it
 * through DateSelectListener. The constructor fills the product views from the StocktakeItem,
 * seeds the date label with today, wires the date picker and the confirm button, then creates,
 * shows and animates an inner PopupWindow. The date label's text is the shared state: the picker
 * writes into it and confirm reads it back, while selectedTime only seeds the next picker. Confirm
 * closes the window at once; a background tap goes through dismissWithAnimation, which closes it
 * when the hide animation ends.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StocktakeItem;

import app.util.DateUtil;
import app.util.DeviceUtils;

import java.lang.reflect.Field;

/**
 * 商品日期选择弹窗
 */

public class DateSelectPopup extends PopupWindow {
    /**
     * Window the constructor creates and shows with contentView; every dismissal in this class
     * closes this object, not the superclass instance.
     */
    private PopupWindow popupWindow;
    private LinearLayout animationLayout;
    private Context context;
    private View contentView;
    private StocktakeItem goodsInfo;
    private TextView dateText;
    /**
     * Seconds since the epoch, not milliseconds; it is handed to DatePickerDialog2 as the starting
     * value and replaced by the dateTime each pick reports.
     */
    private int selectedTime;
    private DateSelectListener listener;

    public interface DateSelectListener {
        void onDateSelected(StocktakeItem goodsInfo, String datePrd);
    }


    public DateSelectPopup(Context context, StocktakeItem goodsInfo, DateSelectListener listener) {
        super(context);
        this.context = context;
        this.goodsInfo = goodsInfo;
        this.listener = listener;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_select_date, null);

        // Tapping the root layout closes the popup with the hide animation rather than
        // immediately.
        ConstraintLayout cl = contentView.findViewById(IdResources.parent_view_cl);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });

        ImageView goods_imge = contentView.findViewById(IdResources.goods_image);
        if (!TextUtils.isEmpty(this.goodsInfo.mainImg))
            GlideApp.with(context).load(this.goodsInfo.mainImg).into(goods_imge);
        else goods_imge.setImageResource(R.drawable.commom_goods);

        TextView goods_name_tv = contentView.findViewById(IdResources.goods_name);
        goods_name_tv.setText(this.goodsInfo.goodsName);

        TextView goods_number_tv = contentView.findViewById(IdResources.spec_goods_number);
        if (!TextUtils.isEmpty(this.goodsInfo.specGoodsNumber))
            goods_number_tv.setText("货号：" + this.goodsInfo.specGoodsNumber);
        else goods_number_tv.setText("");

        TextView goods_barcode_tv = contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(this.goodsInfo.barcode))
            goods_barcode_tv.setText("条形码：" + this.goodsInfo.barcode);
        else goods_barcode_tv.setText("");

        TextView goods_spec_tv = contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(this.goodsInfo.specName))
            goods_spec_tv.setText("规格：" + this.goodsInfo.specName);
        else goods_spec_tv.setText("");


        // Dividing by 1000 fits the current time into an int of seconds. The next line multiplies
        // by the long 1000L so the product is computed in long, e.g. 1700000000 s becomes
        // 1700000000000 ms instead of overflowing int arithmetic.
        selectedTime = (int) (System.currentTimeMillis() / 1000);
        dateText = contentView.findViewById(IdResources.riqi_select);
        dateText.setText(DateUtil.formatMillis("yyyy-MM-dd", selectedTime * 1000L));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog2 datePickerDialog2 =
                        new DatePickerDialog2(context, selectedTime, 2,
                                new DatePickerDialog2.OnDatePickedListener() {
                                    @Override
                                    public void onDatePicked(String dateStr, int dateTime) {
                                        dateText.setText(dateStr);
                                        selectedTime = dateTime;
                                    }
                                });
                datePickerDialog2.show("yyyy-MM-dd");
            }
        });


        TextView ok_bt = contentView.findViewById(IdResources.ok_bt);
        ok_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the label's formatted text, not selectedTime; with a null
                // listener the button only closes the window.
                if (listener != null) {
                    listener.onDateSelected(goodsInfo, dateText.getText().toString());
                }
                // Closes immediately, without the hide animation used by the background tap.
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // If the field lookup or write fails, the exception is printed and the popup is still
        // shown with the default layout.
        if (Build.VERSION.SDK_INT >= 21) {
            Field mLayoutInScreenFiled;
            try {
                mLayoutInScreenFiled = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreenFiled.setAccessible(true);
                mLayoutInScreenFiled.set(popupWindow, true);
                // 通过反射修改mLayoutInScreen的值为true，使其窗口全屏且状态栏对pop可见
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Color 0 is fully transparent, so only the inflated layout's own background is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // dismissWithAnimation starts its hide animation on this view, so it depends on this
        // assignment.
        animationLayout = contentView.findViewById(IdResources.animation_ll);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        animationLayout.startAnimation(shake);
    }


    public void dismissWithAnimation() {
        // When DeviceUtils.isIntervalElapsed() returns false the call does nothing, and a tap in
        // that state leaves the popup open.
        if (!DeviceUtils.isIntervalElapsed()) return;
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The window closes only when the hide animation ends, so the animation plays on
            // visible content first.
            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }
        });
        animationLayout.startAnimation(shake);
    }
}
