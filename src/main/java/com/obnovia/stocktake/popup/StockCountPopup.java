/*
 * Shows a full-screen message popup from popup_toast_cypd as soon as it is constructed. It has a
 * title, a message and an actual_stock input field whose on-screen keyboard is suppressed. The
 * popup closes on a backdrop tap, on the OK button, or when Enter or Delete is pressed in the
 * field.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.reflect.Method;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;

public class StockCountPopup extends PopupWindow {
    private PopupWindow popupWindow;
    private View contentView;

    public StockCountPopup(Context context, String title, String message) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_toast_cypd, null);
        ConstraintLayout mConstraintLayout = contentView.findViewById(IdResources.parent_view_cl);
        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        EditText actualStock = contentView.findViewById(IdResources.actual_stock);
        // Keeps focus on the field from raising the soft keyboard.
        suppressSoftInput(actualStock);
        // Places the caret after any text already in the field.
        actualStock.setSelection(actualStock.length());
        actualStock.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so one key press dismisses once; returning true
                // consumes the key, so Enter inserts no line break and Delete removes no
                // character.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {// 如果是回车键去掉换行符
                    popupWindow.dismiss();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    popupWindow.dismiss();
                    return true;
                }

                // Every other key falls through to the EditText's normal handling.
                return false;
            }
        });

        ((TextView) contentView.findViewById(IdResources.title_tv)).setText(title);
        ((TextView) contentView.findViewById(IdResources.text_tv)).setText(message);
        TextView txt1 = contentView.findViewById(IdResources.ok_bt);
        txt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popupWindow.dismiss();
            }
        });



        // Full-screen and focusable, so taps outside the body reach parent_view_cl and close the
        // popup.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false); //设置弹框延伸到状态栏底部
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

        // Constructing the object is enough to show it; there is no separate show method.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

    }

    /**
     * Calls the public EditText method setShowSoftInputOnFocus(false) through reflection; any
     * exception, such as the method not existing on an older platform, is swallowed, and the
     * keyboard then behaves as usual.
     */
    public void suppressSoftInput(final EditText editText) {
        try {
            Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(editText, false);
        } catch (Exception e) {
        }
    }
}
