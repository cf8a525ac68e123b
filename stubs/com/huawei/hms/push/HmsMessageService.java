// Stands in for Huawei HMS Push Kit's com.huawei.hms.push.HmsMessageService (not served by a public
// registry): the service the push kit calls with new tokens and messages. Without HMS nothing calls it
// on its own; the callbacks keep the app's overrides compiling and callable.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageDelivered(String msgId, Exception exception) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception exception) {
    }
}
