package com.obnovia.xunxin.biz.qqcg.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.config.ServerConfig;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.obnovia.xunxin.biz.qqcg.activity.SplashActivity;

/**
 * Meizu push receiver. Only the register-status and notification-click callbacks do any work; all
 * the others are empty.
 */
public class MeizuPushMessageReceiver extends MzPushMessageReceiver {
    private static  final String TAG = MeizuPushMessageReceiver.class.getSimpleName();

    /**
     * This int goes in as the first argument of TIMOfflinePushToken, ahead of the Meizu push id.
     */
    private static final int busiid = ServerConfig.pushCodeA;

    /**
     * 注册状态回调
     * @param context  上下文
     * @param pushId   平台下发的pushId
     */
    @Override
    public void onRegister(Context context, String pushId) {
    }

    /**
     * 反注册状态回调
     * @param context    上下文
     * @param success    反注册结果
     */
    @Override
    public void onUnRegister(Context context, boolean success) {
    }

    /**
     * Push status callback, not handled.
     *
     * @param context      the context
     * @param pushSwitchStatus the push status
     */
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    }

    /**
     * Push register status callback; hands the push id to the IM SDK as offline push token.
     *
     * @param context        the context
     * @param registerStatus the register status
     */
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {

        Log.d(TAG, "pushId: "+registerStatus.getPushId()+"|Expiretime: "+registerStatus.getExpireTime()+"|str: "+registerStatus.toString());
        // The push id is not checked for emptiness before it is handed to the IM SDK, unlike in
        // the Honor, HMS and OPPO handlers.
        TIMOfflinePushToken token = new TIMOfflinePushToken(busiid, registerStatus.getPushId()); //魅族推送注冊的token
        //設置到IMSDK中
        TIMManager.getInstance().setOfflinePushToken(token, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "setOfflinePushToken failed, code: " + i + "|msg: " + s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "setOfflinePushToken succ");
            }
        });
    }

    /**
     * 反注册状态回调
     * @param context    上下文
     * @param unRegisterStatus  反注册返回对象
     */
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) { }

    /**
     * 标签订阅或退订结果回调
     * @param context   上下文
     * @param subTagsStatus 回调结果
     */
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) { }

    /**
     * 别名的订阅结果回调
     * @param context    上下文
     * @param subAliasStatus  订阅结果对象
     */
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) { }

    /**
     * 点击通知后回调，记录消息内容并打开启动页
     *
     * @param context   the context
     * @param mzPushMessage the message passed from the server
     */

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // The message content and the self-defined payload are only logged; neither one is passed
        // on to SplashActivity.
        String content = mzPushMessage.getContent();
        String selfDefined = mzPushMessage.getSelfDefineContentString();
        Log.i(TAG, "onNotificationClicked content: "+content+"|selfDefined ext: "+selfDefined);

        // The activity is started from the application context, and Android then requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }
}
