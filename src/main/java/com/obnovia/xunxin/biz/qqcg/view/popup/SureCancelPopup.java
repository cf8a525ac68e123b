/*
 * Reusable centered confirm dialog. The constructor builds the window without showing it, and show
 * sets the message and the confirm callback before displaying it. The sure button calls the
 * callback and then closes; cancel and the backing layout close without calling it.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

public class SureCancelPopup extends PopupWindow {

    private final TextView cancelView;
    private final TextView messageView;
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Set by each show call and kept after dismiss, so a later show with null removes it.
     */
    private SureCancelCallback confirmCallback;

    public SureCancelPopup(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.sure_or_cancel_popup, null);
        ((RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the backing layout acts like cancel.
                popupWindow.dismiss();
            }
        });
        ((TextView) contentView.findViewById(R.id.sure_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the window is dismissed.
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
                popupWindow.dismiss();
            }
        });
        cancelView = ((TextView) contentView.findViewById(R.id.cancel_tv));
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        messageView = ((TextView) contentView.findViewById(R.id.toast_tv));

        // Full-screen and focusable, with a transparent ColorDrawable background.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);//设置popupwindow弹起输入法的模式
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//设置窗口显示的模式
        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Each call replaces both the message and the callback; a null callback makes sure behave like
     * cancel.
     */
    public void show(String message, SureCancelCallback callback) {
        this.confirmCallback = callback;
        messageView.setText(message);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


    public interface SureCancelCallback {
        void onConfirm();
    }

}
