/*
 * Callback object for the OPPO push SDK. A non-empty registerId is handed to the IM SDK as the
 * offline push token under ServerConfig.pushCodeC, while the status, push-time and error callbacks
 * are only logged.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.text.TextUtils;
import android.util.Log;

import app.config.ServerConfig;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

public class OPPOPushImpl implements ICallBackResultService {

    private static final String TAG = "OPPOPushImpl";

    @Override
    public void onRegister(int code, String registerId, String appKey, String unregisterstatus) {
        //注册结果
        //registerId:注册ID
        if (!TextUtils.isEmpty(registerId)) {
            TIMOfflinePushToken tpns = new TIMOfflinePushToken(ServerConfig.pushCodeC, registerId); //oppo推送注冊的token
            TIMManager.getInstance().setOfflinePushToken(tpns, null);
        }
    }

    @Override
    public void onUnRegister(int i, String s, String s1) {
        //注销结果
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Log.i(TAG, "onGetPushStatus responseCode: " + code+" status: " + status);
    }

    @Override
    public void onSetPushTime(int code, String s) {
        Log.i(TAG, "onSetPushTime responseCode: " + code +" s: "+s);
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Log.i(TAG, "onGetNotificationStatus responseCode: " + code +" status: "+status);

    }

    @Override
    public void onError(int i, String s, String s1, String s2) {
        // Only the code and the first message reach the log; the last two strings are dropped.
        Log.i(TAG, "onError code: " + i + " string: " + s);

    }
}
