package base.core.capture.camera.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obnovia.xunxin.capture.camera.CameraManager;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import java.util.Vector;

/**
 * Runs one scan session of the capture screen on the main thread: starts the preview, feeds
 * frames to the decode thread and keeps auto focus going until a code is read, which goes to
 * CaptureActivity.handleDecodeResult. The session then ends (its decode thread stops); the
 * screen makes a new CaptureHandler to scan again.
 */
public final class CaptureHandler extends Handler {

	static final int AUTO_FOCUS = 1;
	static final int DECODE = 2;
	static final int DECODE_SUCCEEDED = 3;
	static final int DECODE_FAILED = 4;
	static final int RESTART_PREVIEW = 5;
	static final int QUIT = 6;

	private enum State { PREVIEW, SUCCESS, DONE }

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	public CaptureHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(this, decodeFormats, characterSet);
		decodeThread.start();
		state = State.SUCCESS;
		CameraManager manager = CameraManager.get();
		if (manager != null) manager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		CameraManager manager = CameraManager.get();
		switch (message.what) {
			case AUTO_FOCUS:
				if (state == State.PREVIEW && manager != null) manager.requestAutoFocus(this, AUTO_FOCUS);
				break;
			case RESTART_PREVIEW:
				restartPreviewAndDecode();
				break;
			case DECODE_SUCCEEDED:
				if (state == State.DONE) break;
				state = State.SUCCESS;
				Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
				Bundle bundle = message.getData();
				Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeHandler.BARCODE_BITMAP);
				activity.handleDecodeResult((Result) message.obj, barcode);
				break;
			case DECODE_FAILED:
				if (state == State.PREVIEW && manager != null) {
					manager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
				}
				break;
		}
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager manager = CameraManager.get();
			if (manager != null) {
				manager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
				manager.requestAutoFocus(this, AUTO_FOCUS);
			}
			activity.resetViewfinder();
		}
	}

	/** Ends the session: stops the preview and the decode thread and drops pending messages. */
	public void quitSynchronously() {
		state = State.DONE;
		CameraManager manager = CameraManager.get();
		if (manager != null) manager.stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(AUTO_FOCUS);
	}
}
