package base.core.capture.camera.decoding;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obnovia.xunxin.capture.camera.CameraManager;

import java.util.Map;

/**
 * Decodes one preview frame at a time with zxing: the part inside the scan window, turned as the
 * user sees it. A hit goes to the CaptureHandler with the greyscale picture of the window under
 * "barcode_bitmap"; a miss asks for the next frame.
 */
final class DecodeHandler extends Handler {

	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CaptureHandler captureHandler;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	DecodeHandler(CaptureHandler captureHandler, Map<DecodeHintType, Object> hints) {
		this.captureHandler = captureHandler;
		multiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == CaptureHandler.DECODE) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == CaptureHandler.QUIT) {
			Looper looper = Looper.myLooper();
			if (looper != null) looper.quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		CameraManager manager = CameraManager.get();
		Result rawResult = null;
		PlanarYUVLuminanceSource source = null;
		if (manager != null && data != null) {
			Point size = new Point(width, height);
			byte[] frame = manager.rotateIfPortrait(data, size);
			source = manager.buildLuminanceSource(frame, size.x, size.y);
			try {
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException ignored) {
				// no code in this frame
			} finally {
				multiFormatReader.reset();
			}
		}
		if (rawResult != null) {
			Message message = Message.obtain(captureHandler, CaptureHandler.DECODE_SUCCEEDED, rawResult);
			Bundle bundle = new Bundle();
			int[] pixels = source.renderThumbnail();
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(captureHandler, CaptureHandler.DECODE_FAILED).sendToTarget();
		}
	}
}
