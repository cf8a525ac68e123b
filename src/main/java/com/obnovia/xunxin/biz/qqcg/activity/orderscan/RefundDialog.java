/*
 * show wraps a password field in a ConfirmDialog. The 退款 button keeps the dialog open with a toast
 * when the trimmed password is empty; otherwise it dismisses the dialog and calls refund. refund
 * turns the order id into an int, then calls closeOrderByOwner with a fixed reason, the username
 * from AppSettings and the password. The handler expects an HttpResult under "result" in the
 * message's data bundle and runs on the main looper, so its toasts and the listener run on the UI
 * thread. Only a success result reaches onRefunded; otherwise the result's message is shown, or
 * 退款失败 when there is no result.
 */
package com.obnovia.xunxin.biz.qqcg.activity.orderscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import app.net.OrderHttpInterface;
import app.net.result.HttpResult;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;

/**
 * Refund of a scan order: asks for the admin password, then closes the order as the owner
 * (act=order&op=close with adminpassword). On success the listener hears onRefunded().
 */
public class RefundDialog {

    public interface OnRefundListener {
        void onRefunded();
    }

    private final Context context;
    private final OnRefundListener listener;

    public RefundDialog(Context context, OnRefundListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(final String orderId) {
        final EditText passwordEdit = new EditText(context);
        passwordEdit.setHint("请输入管理员密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final ConfirmDialog dialog = new ConfirmDialog(context, "RefundDialog", 0);
        dialog.setTitle("订单退款");
        dialog.setView(passwordEdit);
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                // Trimmed, so a password of only spaces counts as empty.
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, "请输入管理员密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                refund(orderId, password);
            }
        }, "退款");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        dialog.show();
    }

    private void refund(String orderId, String password) {
        int id;
        try {
            // An id such as "12a", or one beyond int range, stops here with a toast, and no
            // request is sent.
            id = Integer.parseInt(orderId);
        } catch (NumberFormatException e) {
            Toast.makeText(context, "订单号有误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Built for each request on the main looper, so handleMessage may touch the UI.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result != null && result.isSuccess()) {
                    Toast.makeText(context, "退款成功", Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onRefunded();
                } else {
                    Toast.makeText(context, result == null ? "退款失败" : result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        new OrderHttpInterface(context, handler, 0).closeOrderByOwner(id, "扫码订单退款",
                AppSettings.getInstance().getUsername(), password);
    }
}
