/*
 * Relays a camera auto-focus result to the Handler registered by setHandler, as a message with the
 * registered code and the Boolean success flag, sent 1.5 s later. The handler is dropped after one
 * relay, so setHandler must run again before each focus callback that should be delivered.
 */
package com.obnovia.stocktake.ui.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusHandler implements Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusHandler.class.getSimpleName();

    private Handler handler;
    private int what;

    void setHandler(Handler newHandler, int newWhat) {
        handler = newHandler;
        what = newWhat;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(what, Boolean.valueOf(success));
            // Deliver the focus result after a delay, once per registered handler.
            handler.sendMessageDelayed(message, 1500L);
            handler = null;
        } else {
            Log.d(TAG, "Got auto-focus callback, but no handler for it");
        }
    }

}
