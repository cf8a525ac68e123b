/*
 * Passes a camera auto-focus result to a Handler as a delayed message. Its what value comes from
 * setHandler and its obj is the boolean success flag. The handler is cleared after one delivery,
 * so setHandler must be called again before each focus request, or the result is only logged.
 */
package com.obnovia.xunxin.capture.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class CameraAutoFocusCallback implements Camera.AutoFocusCallback {

	private static final String TAG = CameraAutoFocusCallback.class
			.getSimpleName();

	private Handler handler;
	private int autoFocusMessage;

	/**
	 * Both values are replaced together; passing a null handler turns later callbacks into log
	 * lines.
	 */
	void setHandler(Handler in_handler, int in_autoFocusMessage) {
		handler = in_handler;
		autoFocusMessage = in_autoFocusMessage;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		if (handler != null) {
			Message message = handler.obtainMessage(autoFocusMessage,
					success);
			// Deliver the focus result after a 1.5 second delay; the handler is used only once.
			handler.sendMessageDelayed(message, 1500L);
			handler = null;
		} else {
			Log.d(TAG, "Got auto-focus callback, but no handler for it");
		}
	}

}
