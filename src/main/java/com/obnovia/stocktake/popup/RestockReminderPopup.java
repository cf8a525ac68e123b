/*
 * Shows a restock-reminder form for one goods item as soon as it is constructed: image, name,
 * number, barcode, spec, base unit and an editable quantity that starts at 1. The + and − controls
 * step the quantity by one, and − never takes it below zero. Enter, F6 or the OK button submit it
 * with the goods ids, recordId and storeId through ErpApi.addReplenishNotice. resultHandler
 * receives the reply, and on success it toasts and calls dismissWithAnimation, which closes
 * restockPopup when the hide animation ends. The constructor also plays a show animation and,
 * after 300 ms, focuses and selects the quantity.
 */
package com.obnovia.stocktake.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.GoodsItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 请货提醒页面
 */
public class RestockReminderPopup extends PopupWindow {

    private Context context;
    private GoodsItem goods;
    private String recordId ;
    private String storeId ;
    private View contentView;
    private LinearLayout animationLayout ;
    private TextView baseUnitName;
    private EditText actualStockInput; // 实际库存数量

    /**
     * The window actually displayed; the PopupWindow this class extends is not shown by this code.
     */
    private PopupWindow restockPopup;

    /**
     * Handles only what 1, the value submitRestock passes to ErpApi; a failed request keeps the
     * form open so the quantity can be changed and sent again.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                new ArrayList<>();
                if (result.isSuccess()) {
                    Toast.makeText(context,"提醒成功", Toast.LENGTH_SHORT).show();
                    dismissWithAnimation();
                } else {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    public RestockReminderPopup(Context context, GoodsItem goods, String recordId,String storeId) {
        super(context);
        this.context = context;
        this.goods = goods;
        this.recordId = recordId;
        this.storeId = storeId;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_reminder_for_restock, null);
        ConstraintLayout parentViewCl = (ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl);
        // The empty listener still makes the backdrop consume taps, so tapping it does nothing
        // here, unlike the date and member popups where the same tap dismisses.
        parentViewCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // unTouch
            }
        });

        // 初始化 UI
        // 加载货品图片
        ImageView goodsImage = (ImageView) contentView.findViewById(IdResources.goods_image);
        // Without a mainImage URL, a bundled placeholder drawable is shown instead of loading
        // through Glide.
        if (!TextUtils.isEmpty(this.goods.mainImage)){
            GlideApp.with(this.context)
                    .load(this.goods.mainImage)
                    .into(goodsImage);
        } else {
            goodsImage.setImageResource(R.drawable.commom_goods);
        }

        // 货品名称、货号、条形码、规格
        TextView goodsName = (TextView) contentView.findViewById(IdResources.goods_name);
        goodsName.setText(goods.goodsName);

        TextView number = (TextView) contentView.findViewById(IdResources.spec_goods_number);
        // Each label gets its prefix only when the field has a value; otherwise it is set to an
        // empty string so no bare prefix shows.
        if (!TextUtils.isEmpty(goods.goodsNumber)){
            number.setText("货号：" + goods.goodsNumber);
        } else number.setText("");

        TextView barcode = (TextView) contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(goods.goodsBarcode)){
            barcode.setText("条形码：" + goods.goodsBarcode);
        } else barcode.setText("");

        TextView goodsTitle = (TextView) contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(goods.title)){
            goodsTitle.setText("规格：" + goods.title);
        } else goodsTitle.setText("");

        // 基础单位名称
        baseUnitName = (TextView) contentView.findViewById(IdResources.base_unit_name);
        // When baseUnitName is empty, the layout's own text is left as is.
        if (!TextUtils.isEmpty(goods.baseUnitName)) {
            baseUnitName.setText(goods.baseUnitName);
        }

        // 实际库存数量默认为 1
        actualStockInput = (EditText) contentView.findViewById(IdResources.actual_stock);
        actualStockInput.setText("1");
        // Enter and F6 key-downs both submit and are consumed; every other event returns false.
        actualStockInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //修改回车键功能
                if ((event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        ||
                        (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6)){
                    submitRestock();
                    return true;
                }
                return false;
            }
        });
        // +
        RelativeLayout jiaRl = (RelativeLayout) contentView.findViewById(IdResources.jia_bt);
        jiaRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0, and text that is not a number makes parseDouble
                // throw; "2.5" becomes 3.5, formatted by AndroidUtil.formatDouble.
                double num = !TextUtils.isEmpty(actualStockInput.getText().toString()) ? Double.parseDouble(actualStockInput.getText().toString()) : 0.0;
                num ++ ;
                actualStockInput.setText(AndroidUtil.formatDouble(num));
                //当前光标的位置
                actualStockInput.setSelection(actualStockInput.length());
            }
        });

        // -
        RelativeLayout jianRl = (RelativeLayout) contentView.findViewById(IdResources.jian_bt);
        jianRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double num = !TextUtils.isEmpty(actualStockInput.getText().toString()) ? Double.parseDouble(actualStockInput.getText().toString()) : 0.0;
                num -- ;
                // Clamped at zero, so "0.5" steps to −0.5 and is shown as 0.
                num = num < 0 ? 0: num ;
                actualStockInput.setText(AndroidUtil.formatDouble(num));
                //当前光标的位置
                actualStockInput.setSelection(actualStockInput.length());
            }
        });

        // 提醒请货
        TextView okBt = (TextView)contentView. findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRestock();
            }
        });

        restockPopup = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        // PopupWindow相关设置
        restockPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        restockPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 21 and later, sets PopupWindow's private mLayoutInScreen flag by reflection; if
        // the field is missing or not accessible, the exception is only printed and the window
        // keeps its default.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Field field = null;
            try {
                field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                field.setAccessible(true);
                field.set(restockPopup, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        restockPopup.setFocusable(true);
        restockPopup.setOutsideTouchable(true);
        restockPopup.setBackgroundDrawable(new ColorDrawable(0));
        restockPopup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Shown straight from the constructor, so creating the object opens it; there is no
        // separate show method.
        restockPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // 数量框获取焦点 并全选
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (actualStockInput != null) {
                    actualStockInput.setFocusable(true);
                    actualStockInput.setFocusableInTouchMode(true);
                    actualStockInput.requestFocus();
                    actualStockInput.selectAll();
                }
            }
        }, 300);

        animationLayout = (LinearLayout) contentView.findViewById(IdResources.animation_ll);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Plays the show animation on the form container; its listener does nothing.
        animationLayout.startAnimation(animation);
    }

    /**
     * Sends the quantity text as typed, with goodsId, id and goodsUnitName from the item and the
     * recordId and storeId given to the constructor; the reply reaches resultHandler with what 1.
     */
    private void submitRestock() {
        ErpApi erpApi = new ErpApi(context,resultHandler, 1);
        erpApi.addReplenishNotice(actualStockInput.getText().toString(),goods.goodsId,goods.id,goods.goodsUnitName,recordId,storeId);
    }

    /**
     * Does nothing unless DeviceUtils.isIntervalElapsed() returns true; otherwise the window stays
     * open until the hide animation ends and is only then dismissed.
     */
    public void dismissWithAnimation(){
        if (!DeviceUtils.isIntervalElapsed())
            return;
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                restockPopup.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationLayout.startAnimation(animation);

    }


}
