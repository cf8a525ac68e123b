/*
 * Builds and at once shows a full-screen confirmation popup from popup_toast_st, with an optional
 * title and message, OK and cancel buttons, and an input field whose keys also work as OK and
 * cancel. Both constructors set up an inner PopupWindow kept in popupWindow and show it centred
 * before returning, so creating the object is enough to display it. The five-argument form can
 * hide cancel for a notice-only prompt. The callback runs only on confirmation, after the popup is
 * dismissed, and dismiss() closes the inner window before this object's own.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.ActionCallback;

import java.lang.reflect.Method;

public class EditConfirmPopup extends PopupWindow {
    /**
     * The window that is actually displayed; every click and key handler closes this one, and it
     * is assigned before it is shown, so it is set by the time any handler can fire.
     */
    private PopupWindow popupWindow;
    private View contentView;

    public EditConfirmPopup(Context mContext,
                        String titleStr,
                        String textStr,
                        ActionCallback callback) {
        super(mContext);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_toast_st, null);

        // The system keyboard is suppressed for this field and the cursor is placed after any
        // existing text, so hardware keys reach the key listener below.
        EditText et = (EditText) contentView.findViewById(IdResources.actual_stock);
        disableSoftInput(et);
        et.setSelection(et.length());
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is matched, so one press is not handled again on its UP event.
                // Enter mirrors the OK button by dismissing and then running the callback when one
                // was given; returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    popupWindow.dismiss();
                    if (null != callback) {
                        callback.onAction();
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        TextView titleTv = (TextView) contentView.findViewById(IdResources.title_tv);
        // A null or empty title hides the view instead of leaving a blank line; the message below
        // follows the same rule.
        if (TextUtils.isEmpty(titleStr)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(titleStr);
        }

        TextView textTv = (TextView) contentView.findViewById(IdResources.text_tv);
        if (TextUtils.isEmpty(textStr)) {
            textTv.setVisibility(View.GONE);
        } else {
            textTv.setText(textStr);
        }

        TextView okTv = (TextView) contentView.findViewById(IdResources.ok_bt);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (null != callback) {
                    callback.onAction();
                }
            }
        });

        TextView cancelTv = (TextView) contentView.findViewById(IdResources.cancel_bt);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // A full-screen, focusable window, so the keys and taps go to the popup rather than to the
        // screen beneath it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The window takes part in input-method handling and resizes when a keyboard is shown.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Clipping is turned off, so the window may be placed beyond the screen bounds.
        popupWindow.setClippingEnabled(false);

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

        // Shown centred with no offset as the last step of construction; callers don't call a
        // separate show method.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Same as the four-argument constructor, plus markDgb, which chooses between a
     * confirm-or-cancel prompt and a notice with one button.
     */
    public EditConfirmPopup(Context mContext,
                        String titleStr,
                        String textStr,
                        boolean markDgb,
                        ActionCallback callback) {
        super(mContext);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_toast_st, null);

        EditText et = (EditText) contentView.findViewById(IdResources.actual_stock);
        disableSoftInput(et);
        et.setSelection(et.length());
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    popupWindow.dismiss();
                    if (null != callback) {
                        callback.onAction();
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        TextView titleTv = (TextView) contentView.findViewById(IdResources.title_tv);
        if (TextUtils.isEmpty(titleStr)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(titleStr);
        }

        TextView textTv = (TextView) contentView.findViewById(IdResources.text_tv);
        if (TextUtils.isEmpty(textStr)) {
            textTv.setVisibility(View.GONE);
        } else {
            textTv.setText(textStr);
        }

        TextView okTv = (TextView) contentView.findViewById(IdResources.ok_bt);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (null != callback) {
                    callback.onAction();
                }
            }
        });

        TextView cancelTv = (TextView) contentView.findViewById(IdResources.cancel_bt);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // With markDgb true, only OK stays visible, relabelled "知道了", and it still runs the
        // callback. With false, cancel is shown.
        if (markDgb) {
            cancelTv.setVisibility(View.GONE);
            okTv.setText("知道了");
        } else {
            cancelTv.setVisibility(View.VISIBLE);
        }


        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindow.setClippingEnabled(false);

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

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Calls setShowSoftInputOnFocus(false) through reflection, so the keyboard stays hidden when
     * the field gains focus. Any exception, such as the method not being found, is swallowed, and
     * the field then keeps its default keyboard behaviour.
     */
    public void disableSoftInput(EditText editText) {
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(editText, false);
        } catch (Exception e) { /* ignore */ }
    }


    @Override
    public void dismiss(){
        // The null check covers a call that comes before popupWindow has been assigned;
        // super.dismiss() then closes this outer window as well.
        if(null != popupWindow){
            popupWindow.dismiss();
        }
        super.dismiss();
    }
}
