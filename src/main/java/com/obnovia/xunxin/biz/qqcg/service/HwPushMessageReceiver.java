/*
 * Holds a log tag and a business id that the constructor copies from ServerConfig.imAppIdLongAlt.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import app.config.ServerConfig;

public class HwPushMessageReceiver {

    private final String TAG = "HwPushMessageReceiver";

    private long mBussId = 0;//业务id

    public HwPushMessageReceiver() {
        mBussId = ServerConfig.imAppIdLongAlt;
    }

}
