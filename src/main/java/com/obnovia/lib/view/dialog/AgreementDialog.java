package com.obnovia.lib.view.dialog;

import android.app.Activity;

import com.obnovia.lib.view.ConfirmDialog;

/**
 * Asks for consent to the user agreement and privacy policy; shown as soon as it is created. The
 * answer goes to the listener. With {@code finishOnRefuse} a refusal also closes the activity,
 * since the app cannot be used without consent.
 */
public class AgreementDialog {

    public interface AgreementListener {
        void onAgreementResult(boolean accepted);
    }

    public AgreementDialog(final Activity activity, final boolean finishOnRefuse, final AgreementListener listener) {
        final ConfirmDialog dialog = new ConfirmDialog(activity, "AgreementDialog", 1);
        dialog.setTitle("用户协议与隐私政策");
        dialog.setMessage("请您阅读并同意《用户协议》和《隐私政策》。我们仅在提供服务所需时收集设备信息（设备标识、MAC地址），"
                + "用于账号安全与消息推送。点击“同意”即表示您已阅读并同意上述协议。");
        dialog.setCancelable(false);
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAgreementResult(true);
                }
            }
        }, "同意");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAgreementResult(false);
                }
                if (finishOnRefuse) {
                    activity.finish();
                }
            }
        }, "不同意");
        dialog.show();
    }
}
