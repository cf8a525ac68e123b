/*
 * Shows a full-screen dialog for entering or editing one StockBatch's opening quantity, production
 * date and batch text. showWithData stores the target batch and listener, fills the widgets from
 * that batch and shows the window. The confirm button then writes the widget values back into that
 * same object and notifies the listener, so callers read the result from the batch they passed in.
 * For that reason showWithData has to run before confirm can be used. The plus and minus buttons
 * step the quantity text by one, and tapping the date opens a DatePickerPopup that writes its
 * choice back into the date label.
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
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.StockBatch;
import app.broadcast.StorePrefs;

import com.obnovia.xunxin.biz.qqcg.R;

public class AddBatchPopup extends PopupWindow {

    /**
     * The batch given to showWithData; confirm writes its edits straight into this object, not
     * into a copy.
     */
    private StockBatch batchBean;
    private OnConfirmListener confirmListener;
    private RelativeLayout minusLayout, plusLayout;
    private TextView toastTv, productionDateTv, baseUnitNameTv;
    private EditText batchEt, initStockEt;

    private View contentView;
    /**
     * The window that is actually shown and dismissed; every show and dismiss call in this class
     * goes through this field and not through the inherited PopupWindow.
     */
    private PopupWindow popupWindow;

    public AddBatchPopup(final Context context) {

        contentView = LayoutInflater.from(context).inflate(R.layout.add_pichi_popup, null);
        // Tapping this area closes the window without saving, so batchBean keeps its old values.
        RelativeLayout popup_untouch_rl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        popup_untouch_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        TextView sure_tv = (TextView) contentView.findViewById(R.id.sure_tv);
        sure_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field counts as 0. That value, or any value of 0 or less, is rejected
                // with a toast, and the window stays open.
                String input = initStockEt.getText().toString();
                double stock = 0;
                if (!TextUtils.isEmpty(input)) stock = Double.parseDouble(input);
                if (stock <= 0) {
                    Toast.makeText(context, "数量必须大于0", Toast.LENGTH_LONG).show();
                    return;
                }
                // Fields are copied only after the quantity check passes; the listener runs before
                // dismiss, so it already sees the updated batch.
                batchBean.initStock = stock;
                batchBean.productionDateText = productionDateTv.getText().toString();
                batchBean.batch = batchEt.getText().toString();
                if (confirmListener != null) confirmListener.onConfirm();
                popupWindow.dismiss();
            }
        });

        toastTv = (TextView) contentView.findViewById(R.id.toast_tv);
        batchEt = (EditText) contentView.findViewById(R.id.batch_et);
        productionDateTv = (TextView) contentView.findViewById(R.id.production_date_text);
        productionDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerPopup popup = new DatePickerPopup(context, new DatePickerPopup.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String dateText) {
                        productionDateTv.setText(dateText);
                    }
                });
                // The current date text is passed in as the picker's starting value.
                popup.showDatePicker(productionDateTv.getText().toString());
            }
        });

        baseUnitNameTv = (TextView) contentView.findViewById(R.id.base_unit_name_tv);
        plusLayout = (RelativeLayout) contentView.findViewById(R.id.jia_rl);
        plusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text counts as 0, so the first tap gives 1.0. The text is rebuilt from a
                // double, so it always shows a decimal, e.g. "2.0".
                String input = initStockEt.getText().toString();
                double stock = 0;
                if (!TextUtils.isEmpty(input)) stock = Double.parseDouble(input);
                stock += 1;
                initStockEt.setText("" + stock);
            }
        });

        minusLayout = (RelativeLayout) contentView.findViewById(R.id.jian_rl);
        minusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = initStockEt.getText().toString();
                double stock = 0;
                if (!TextUtils.isEmpty(input)) stock = Double.parseDouble(input);
                // Results of 0 or below clear the field instead of showing a number: "1.0" becomes
                // empty, and an empty field (0 - 1 = -1) stays empty.
                stock -= 1;
                if (stock <= 0) initStockEt.setText("");
                else initStockEt.setText("" + stock);
            }
        });

        // The click handlers above read this field only when clicked, and by then this assignment
        // has already run.
        initStockEt = (EditText) contentView.findViewById(R.id.init_stock_et);

        // The final true makes the window focusable so the EditTexts can take keyboard input;
        // SOFT_INPUT_ADJUST_RESIZE lets the content resize when the keyboard opens.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A fully transparent background, so only the inflated layout is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public void showWithData(StockBatch batchBean, boolean isAdd, OnConfirmListener listener) {

        confirmListener = listener;
        this.batchBean = batchBean;
        // The title switches between add and edit wording according to isAdd.
        toastTv.setText(isAdd ? "新增期初批次" : "编辑期初批次");
        // The unit name comes from the shared StorePrefs instance and is wrapped in parentheses,
        // so a name X shows as "(X)".
        baseUnitNameTv.setText("(" + StorePrefs.getInstance().getBaseUnitName() + ")");
        // A quantity of 0 or less leaves the field's current text as it was instead of writing 0.
        if (batchBean.initStock > 0) initStockEt.setText("" + batchBean.initStock);
        productionDateTv.setText(batchBean.productionDateText);
        batchEt.setText(batchBean.batch);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
