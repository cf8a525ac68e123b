/*
 * Opens the capture screen with type waybill_num when the shipping dialog's scan button is tapped.
 * The result comes back to the order detail activity under request code 1.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.view.View;

import com.obnovia.xunxin.capture.camera.CaptureActivity;

class ScanClickListener implements View.OnClickListener {
    final OrderActionListener orderListener;

    ScanClickListener(OrderActionListener orderListener) {
        this.orderListener = orderListener;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(orderListener.activity,
                CaptureActivity.class);
        intent.putExtra("type", "waybill_num");
        orderListener.activity.startActivityForResult(intent, 1);
    }
}
