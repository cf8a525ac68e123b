/*
 * Shows a full-screen dialog for editing one stock-count batch: its batch label, its production
 * date and, for the chosen unit, the system and actual quantities. The constructor fills the
 * fields from the StockBatch, shows an inner PopupWindow with a slide-in animation and focuses the
 * most likely field to edit. confirm() writes the edited text back into that same StockBatch
 * object and then fires the ActionCallback, so the caller reads the results from the item it
 * passed in. An empty dgbId marks a newly added batch, and unitIndex chooses which quantity pair
 * is shown and written. Display goes through the popupWindow field, not through this object's own
 * PopupWindow state.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.model.StockBatch;

import app.util.AndroidUtil;
import app.util.DeviceUtils;

import java.lang.reflect.Field;

/**
 * 盘点商品批次编辑弹窗
 */
public class BatchEditPopup extends PopupWindow {
    private final Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private LinearLayout animationLayout;
    private StockBatch item;
    /**
     * Selects the quantity pair: below 0 means the base systemStock/actualStock, 0 to 3 the
     * matching numbered fields; any other value neither fills nor writes a quantity.
     */
    private int unitIndex;
    private EditText batchEditText;
    /**
     * Created on the first tap of the date field and reused afterwards, so its listener stays
     * bound to productionDateEditText.
     */
    private DatePickerPopup datePopup;
    private EditText productionDateEditText;
    private EditText systemStockEditText;
    private EditText actualStockEditText;
    private ActionCallback callback; //弹窗结束回调
    
    public BatchEditPopup(final Context context, final StockBatch item, int unitIndex, String unitName, ActionCallback callback) {
        super(context);
        this.context = context;
        this.item = item;
        this.callback = callback;
        this.unitIndex = unitIndex;

        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_batch_pandian_edit, null);
        //popup面板点击空白处隐藏
        RelativeLayout parentViewCl = contentView.findViewById(IdResources.parent_view_cl);
        // A tap on the outer container closes the dialog through the animated hide, which writes
        // nothing back to the item.
        parentViewCl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hideWithAnimation();
            }
        });

        // The unit name is appended to both quantity labels, e.g. unitName "box" gives 账面数量(box);
        // an empty name keeps the labels from the layout.
        if(!TextUtils.isEmpty(unitName)) {
            TextView tv = contentView.findViewById(IdResources.zmsl_tv);
            TextView sjslTv = contentView.findViewById(IdResources.sjsl_tv);
            tv.setText("账面数量("+unitName+")");
            sjslTv.setText("实际数量("+unitName+")");
        }

        batchEditText = contentView.findViewById(IdResources.batch_et);
        // emptyBatch==1 shows a fixed placeholder label instead of item.batch; confirm() stores an
        // empty string for such a batch, so the placeholder is never saved.
        batchEditText.setText(item.emptyBatch==1?"空批次":item.batch);
        // A batch with a dgbId already exists, so its label is locked against edits.
        if(!TextUtils.isEmpty(item.dgbId)) {
            //禁止获取焦点
            batchEditText.setFocusableInTouchMode(false);
            batchEditText.setFocusable(false);
            batchEditText.setEnabled(false);
        }

        systemStockEditText = contentView.findViewById(IdResources.system_stock_et);

        if(TextUtils.isEmpty(item.dgbId)) { //[盘点新增批次]，隐藏账面数量
            TextView titleTv = contentView.findViewById(IdResources.title_tv);
            titleTv.setText("新增批次");
            RelativeLayout zmslRl = contentView.findViewById(IdResources.zmsl_rl);
            zmslRl.setVisibility(View.GONE);
        }

        actualStockEditText = contentView.findViewById(IdResources.actual_stock_et);
        // Both values pass through AndroidUtil.formatDecimalString; e.g. unitIndex 2 shows
        // systemStock2 and actualStock2.
        if(unitIndex<0) {
            systemStockEditText.setText(AndroidUtil.formatDecimalString(item.systemStock));
            actualStockEditText.setText(AndroidUtil.formatDecimalString(item.actualStock));
        }else if(unitIndex==0) {
            systemStockEditText.setText(AndroidUtil.formatDecimalString(item.systemStock0));
            actualStockEditText.setText(AndroidUtil.formatDecimalString(item.actualStock0));
        }else if(unitIndex==1) {
            systemStockEditText.setText(AndroidUtil.formatDecimalString(item.systemStock1));
            actualStockEditText.setText(AndroidUtil.formatDecimalString(item.actualStock1));
        }else if(unitIndex==2) {
            systemStockEditText.setText(AndroidUtil.formatDecimalString(item.systemStock2));
            actualStockEditText.setText(AndroidUtil.formatDecimalString(item.actualStock2));
        }else if(unitIndex==3) {
            systemStockEditText.setText(AndroidUtil.formatDecimalString(item.systemStock3));
            actualStockEditText.setText(AndroidUtil.formatDecimalString(item.actualStock3));
        }

        productionDateEditText = contentView.findViewById(IdResources.production_date_text);
        productionDateEditText.setText(item.productionDate);
        // An empty batch gets a listener that does nothing, so its production date stays as
        // loaded; other batches open the date picker seeded with the current text and write the
        // chosen date back into the field.
        productionDateEditText.setOnClickListener(item.emptyBatch==1?new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //不可以修改生产日期
            }
        }:new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //弹出日期选择控件
                if(datePopup==null) {
                    datePopup = new DatePickerPopup(context, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String date) {
                            productionDateEditText.setText(date);
                        }
                    });
                }
                datePopup.show(productionDateEditText.getText().toString());
            }
        });

        TextView okBt = contentView.findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // The last argument makes the window focusable so the EditTexts can take keyboard input;
        // MATCH_PARENT in both directions lets the outer container catch taps around the dialog.
        popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        //设置弹出窗体需要软键盘，防止软键盘不弹出

        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Reflection sets PopupWindow's private mLayoutInScreen flag on API 21 and up; if the
        // field is missing or inaccessible, the error is only printed and the popup is still
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //反射设置mLayoutInScreen
            try {
                Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                field.setAccessible(true);
                field.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Focus is set after the window is shown: the batch field when the batch label is empty,
        // otherwise the actual quantity.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        if(TextUtils.isEmpty(item.batch)) { //自动聚焦到批次-编辑区
            batchEditText.setFocusable(true);
            batchEditText.setFocusableInTouchMode(true);
            batchEditText.requestFocus();
        }
        else { //自动聚焦到实际数量-编辑区
            actualStockEditText.setFocusable(true);
            actualStockEditText.setFocusableInTouchMode(true);
            actualStockEditText.requestFocus();
            actualStockEditText.setSelection(actualStockEditText.length()); //聚焦时,光标默认放在最后
        }
        // Only ACTION_DOWN of Enter or F6 confirms, so one key press saves once rather than on
        // both down and up; returning true consumes that event, and other keys fall through to
        // normal editing.
        actualStockEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                		(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6)) { //enter键、F6键监听
                    confirm();
                    return true;
                }
                return false;
            }
        });

        // animation_ll slides in with catslist_show_st; its listener does nothing.
        animationLayout = contentView.findViewById(IdResources.animation_ll);
        Animation showAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        animationLayout.startAnimation(showAnimation);
    }

    /**
     * 确定
     */
    private void confirm() {
        //隐藏输入法键盘
        try{
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(actualStockEditText.getWindowToken(), 0); //隐藏输入法
        }catch(Exception ecc) {}

        //隐藏popup
        popupWindow.dismiss();

        //更新批次信息
        item.batch = item.emptyBatch==1?"":batchEditText.getText().toString();
        // The StockBatch is changed in place: batch and date first, then the quantity chosen by
        // unitIndex, all stored as raw text with no numeric check; confirm() closes the window at
        // once, without the hide animation.
        item.productionDate = productionDateEditText.getText().toString();
        // Only unitIndex<0 with an empty dgbId copies the actual stock into the system stock. Unit index 0
        // also mirrors into actualStock, and 1 to 3 set only their own field.
        if(unitIndex<0) {
            item.actualStock = actualStockEditText.getText().toString();
            if(TextUtils.isEmpty(item.dgbId)) item.systemStock = item.actualStock; //[盘点新增批次]账面数量等于实际数量
        }
        else if(unitIndex==0) { item.actualStock0 = actualStockEditText.getText().toString(); item.actualStock = item.actualStock0; } //同时填到实际数量
        else if(unitIndex==1) { item.actualStock1 = actualStockEditText.getText().toString(); }
        else if(unitIndex==2) { item.actualStock2 = actualStockEditText.getText().toString(); }
        else if(unitIndex==3) { item.actualStock3 = actualStockEditText.getText().toString(); }

        // Runs after the dialog is dismissed and the item updated, so the callback sees the new
        // values; a null callback just skips notification.
        if(callback!=null) callback.onAction();
    }

    /**
     * 弹窗隐藏动画
     */
    public void hideWithAnimation() {
        // Returns without hiding when DeviceUtils.isIntervalElapsed() is false, so a second tap
        // inside that interval does not start another hide animation.
        if(!DeviceUtils.isIntervalElapsed()) return; //快速确定，一次操作有效

        Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The window is dismissed only when the hide animation ends, so it stays on screen
                // while the content slides out.
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationLayout.startAnimation(hideAnimation);
    }
}
