/*
 * Shows a popup for editing the batch number and production date of one StocktakeRecord2. On
 * creation it queries the known batches of the record's goods and spec and stores them in
 * batchesByNumber, so that typing a known batch number fills in its production date. Every way of
 * closing goes through popupWindow.dismiss(): OK, delete, Enter, F6, an outside touch and the
 * animated background tap. The dismiss listener then writes both fields into the record,
 * recomputes isExpired and calls callback.
 */
package com.obnovia.stocktake.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.model.StockBatch;
import com.obnovia.stocktake.model.StocktakeRecord2;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsBatchEditPopup extends PopupWindow {

    private final Context context;
    private EditText batchEdit;
    private EditText productionDateEdit;
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Known batches keyed by batch number. A later entry with the same number replaces the earlier
     * one, and the table stays empty until the query reply arrives.
     */
    private Hashtable<String, StockBatch> batchesByNumber = new Hashtable<String, StockBatch>();
    private LinearLayout animationLayout;
    private DatePickerPopup datePickerPopup;

    /**
     * Builds a StockBatch from each entry of the reply's "datas" array. A failed result adds
     * nothing, and a parse error is printed while the batches already stored are kept.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            HttpResult result = (HttpResult) b.getSerializable("result");
            if (result.isSuccess()) {
                JSONObject responseObj = result.getJson();

                try {
                    JSONArray datas = responseObj.getJSONArray("datas");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject o = datas.getJSONObject(i);
                        StockBatch batch = new StockBatch(o);
                        batchesByNumber.put(batch.batch, batch);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds, shows and animates the popup inside the constructor, and starts the batch query.
     */
    public GoodsBatchEditPopup(final Context context, final StocktakeRecord2 record, final ActionCallback callback) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_goods_batch_edit, null);

        ConstraintLayout parent_view_cl = (ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl);

        parent_view_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background closes through the hide animation, so the save runs when
                // that animation ends.
                hideWithAnimation();
            }
        });

        // The reply only fills the table and touches no views, so it may arrive at any time after
        // this call.
        ErpApi api = new ErpApi(context, handler, 0);
        api.queryGoodsBatch(record.goodsId, record.specId);

        batchEdit = (EditText) contentView.findViewById(IdResources.batch_et);
        // The text is set before the TextWatcher is attached. Because of that order, the initial
        // value neither clears the stored date nor reaches productionDateEdit while it is still
        // unassigned.
        batchEdit.setText(record.batch);
        batchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and F6 both dismiss, which saves through the dismiss listener.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    popupWindow.dismiss();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        batchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is exact and case-sensitive. Any edit that does not name a known batch
                // clears the date, including a date the user already picked. Example: typing "B1"
                // when "B1" is known shows its productionDate, and typing "B12" then clears it.
                if (batchesByNumber.containsKey(s.toString())) {
                    productionDateEdit.setText(batchesByNumber.get(s.toString()).productionDate);
                } else {
                    productionDateEdit.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        productionDateEdit = (EditText) contentView.findViewById(IdResources.production_date_text);
        productionDateEdit.setText(record.productionDateText);
        productionDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date picker is created on first use and reused, and each time it opens with
                // the date currently in the field.
                if (datePickerPopup == null) {
                    datePickerPopup = new DatePickerPopup(context, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String dateString) {
                            productionDateEdit.setText(dateString);
                        }
                    });
                }
                datePickerPopup.show(productionDateEdit.getText().toString());
            }
        });
        TextView ok_bt = (TextView) contentView.findViewById(IdResources.ok_bt);
        ok_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only dismisses; the save happens in the dismiss listener.
                popupWindow.dismiss();
            }
        });
        TextView del_bt = (TextView) contentView.findViewById(IdResources.del_bt);
        del_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields before dismissing makes the dismiss listener store an empty
                // batch and date, and isExpired false.
                batchEdit.setText("");
                productionDateEdit.setText("");
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Field f = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                f.setAccessible(true);
                f.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // This listener is the only place that saves. isExpired is recomputed on every close. It
        // is true only when a production date is set and daysBetween(production date plus
        // shelfLifeDays, today) is positive.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                record.batch = batchEdit.getText().toString();
                record.productionDateText = productionDateEdit.getText().toString();
                record.isExpired = false;
                if (!TextUtils.isEmpty(record.productionDateText)) {
                    if (AndroidUtil.daysBetween(AndroidUtil.addDaysToDate(record.productionDateText, record.shelfLifeDays),
                            AndroidUtil.getDateAfterDays(0)) > 0) {
                        record.isExpired = true;
                    }
                }
                // callback runs after batch, productionDateText and isExpired have been updated.
                if (callback != null) {
                    callback.onAction();
                }
            }
        });

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Focuses the batch field with the cursor after any existing text, so typing appends.
        batchEdit.setFocusable(true);
        batchEdit.setFocusableInTouchMode(true);
        batchEdit.requestFocus();
        batchEdit.setSelection(batchEdit.length());

        animationLayout = (LinearLayout) contentView.findViewById(IdResources.animation_ll);
        // Plays the show animation on animation_ll. Its listener methods are empty.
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

        animationLayout.startAnimation(animation);
    }

    /**
     * Plays the hide animation and dismisses only when it ends. When
     * DeviceUtils.isIntervalElapsed() returns false, the call does nothing.
     */
    public void hideWithAnimation() {
        if (!DeviceUtils.isIntervalElapsed()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束时关闭弹层
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationLayout.startAnimation(animation);
    }
}
