// Stand-in for the Alipay SDK's PayTask (not served by any registry). No payment can be made
// here: every pay() answers "not paid" (6001, cancelled), so purchases stay unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the SDK and returns the result string; always resultStatus 6001 (not paid). */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={支付未完成};result={}";
    }

    public String getVersion() {
        return "stand-in";
    }
}
