/*
 * Shows a full-screen popup with a title and a text field, pre-filled from content, where the user
 * types a goods spec name. Confirm rejects blank input with a toast; otherwise it hands the text
 * to the OnResultListener and then closes. Cancel and the backdrop close without any result. The
 * window is built and shown inside the constructor.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringUtils2;

import com.obnovia.xunxin.biz.qqcg.R;

public class InputSpecNamePopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Assigned near the end of the constructor, after the confirm handler that reads it is
     * created. The handler reads it only on click, when it is already set.
     */
    private final EditText inputEt;

    public interface OnResultListener {
        void onResult(String result);
    }

    public InputSpecNamePopup(final Context context, String title, String content, final OnResultListener listener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_input_spec_name, null);

        TextView titleTv = (TextView) contentView.findViewById(R.id.title_tv);
        titleTv.setText(title);

        RelativeLayout untouchRl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        untouchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView sureTv = (TextView) contentView.findViewById(R.id.sure_tv);
        sureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input keeps the popup open with a toast and skips the listener, so
                // onResult never receives text that StringUtils2.isNullOrEmptyOrNull rejects.
                if (StringUtils2.isNullOrEmptyOrNull(inputEt.getText().toString())) {
                    Toast.makeText(context, "请输入商品规格", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener is optional and runs before the window closes.
                if (listener != null)
                    listener.onResult(inputEt.getText().toString());
                popupWindow.dismiss();
            }
        });

        TextView cancelTv = (TextView) contentView.findViewById(R.id.cancel_tv);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        inputEt = (EditText) contentView.findViewById(R.id.input_et);
        // Prefill happens only for non-blank content. The cursor moves to the end so typing
        // appends; for example, content of 5 characters gives selection 5.
        if (!StringUtils2.isNullOrEmptyOrNull(content)){
            inputEt.setText(content);
            inputEt.setSelection(content.length());
        }

        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dismiss listener does nothing, so the caller only gets results through the confirm
        // button.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
