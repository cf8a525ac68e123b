/*
 * Opens the camera capture screen to scan a waybill number, passing type "waybill_num" and request
 * code 1. The result goes to the Activity's onActivityResult, so the adapter's context must be an
 * Activity.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Intent;
import android.view.View;

import com.obnovia.xunxin.capture.camera.CaptureActivity;

/**
 * Scan button click listener
 */
class ScanClickListener implements View.OnClickListener {

    final OrderActionClickListener actionListener;
    ScanClickListener(OrderActionClickListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(actionListener.orderAdapter.context, CaptureActivity.class);
        intent.putExtra("type", "waybill_num");
        ((android.app.Activity) actionListener.orderAdapter.context).startActivityForResult(intent, 1);
    }
}
