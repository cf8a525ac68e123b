package com.obnovia.xunxin.capture.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera (old camera API) for the scan screen: opens it on the preview surface,
 * hands single preview frames to the decoder, keeps auto focus going, and gives the framing
 * rectangle (in the on-screen preview) the viewfinder draws and the decoder reads. In portrait
 * the preview is turned 90 degrees, and so are the frames before decoding (rotateIfPortrait).
 * One instance per process: init() once, then get() or getInstance(). The one camera manager of
 * the app: the qqcg scan screen and the stocktake scan screens all use it.
 */
public final class CameraManager {

	private static final int MIN_FRAME_SIZE = 240;
	private static final int MAX_FRAME_SIZE = 900;

	private static CameraManager cameraManager;
	private static Camera camera;

	private final Context context;
	private final CameraAutoFocusCallback autoFocusCallback = new CameraAutoFocusCallback();
	private Point screenResolution;
	private Point previewSize;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			Handler handler = previewHandler;
			previewHandler = null;
			if (handler != null && previewSize != null) {
				Message message = handler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data);
				message.sendToTarget();
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context.getApplicationContext());
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/** Same instance as get(). */
	public static CameraManager getInstance() {
		return cameraManager;
	}

	/** The open camera, or null when the driver is closed (the torch button uses it). */
	public static Camera getCamera() {
		return camera;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/** Opens the camera on the surface and sets the preview size nearest the screen's shape. */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) throw new IOException("no camera");
			camera.setPreviewDisplay(holder);
			if (screenResolution == null) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			}
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes());
			if (best != null) parameters.setPreviewSize(best.width, best.height);
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewSize = new Point(size.width, size.height);
			if (isPortrait()) camera.setDisplayOrientation(90);
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) return null;
		int longSide = Math.max(screenResolution.x, screenResolution.y);
		int shortSide = Math.min(screenResolution.x, screenResolution.y);
		Camera.Size best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size s : sizes) {
			int diff = Math.abs(s.width - longSide) + Math.abs(s.height - shortSide);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = s;
			}
		}
		return best;
	}

	private boolean isPortrait() {
		return screenResolution != null && screenResolution.y > screenResolution.x;
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/** The next preview frame goes to the handler as message what (arg1 width, arg2 height, obj data). */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** The handler gets message what (obj: success) 1.5 s after the focus completes. */
	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, what);
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				autoFocusCallback.setHandler(null, 0);
			}
		}
	}

	/**
	 * The size of the preview on screen (the viewfinder tells it once laid out); the scan window
	 * is placed in it, and mapped from it onto the frames. Until then the screen size is used.
	 */
	public void setPreviewViewSize(int width, int height) {
		if (width <= 0 || height <= 0) return;
		if (screenResolution != null && screenResolution.x == width && screenResolution.y == height) return;
		screenResolution = new Point(width, height);
		framingRect = null;
		framingRectInPreview = null;
	}

	/** The scan window on the preview: a centred square three quarters of its width. */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (screenResolution == null) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			}
			int side = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
			side = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, side));
			side = Math.min(side, Math.min(screenResolution.x, screenResolution.y));
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 5;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The scan window in the coordinates of a (turned, in portrait) preview frame; before the
	 * camera has told its preview size, frames are taken to be screen-sized.
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect rect = new Rect(getFramingRect());
			Point preview = previewSize != null ? previewSize
					: (isPortrait() ? new Point(screenResolution.y, screenResolution.x) : new Point(screenResolution));
			int frameWidth = isPortrait() ? preview.y : preview.x;
			int frameHeight = isPortrait() ? preview.x : preview.y;
			rect.left = rect.left * frameWidth / screenResolution.x;
			rect.right = rect.right * frameWidth / screenResolution.x;
			rect.top = rect.top * frameHeight / screenResolution.y;
			rect.bottom = rect.bottom * frameHeight / screenResolution.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/**
	 * Turns an NV21 frame's luminance 90 degrees clockwise when the screen is portrait, so the
	 * decoder sees what the user sees (a frame already upright, higher than wide, is left as it is).
	 * Returns the data and sets size to its new width and height.
	 */
	public byte[] rotateIfPortrait(byte[] data, Point size) {
		if (!isPortrait() || size.x <= size.y) return data;
		int width = size.x, height = size.y;
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		size.set(height, width);
		return rotated;
	}

	/** The part of the (turned) frame inside the scan window, as zxing luminance. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		}
		int left = Math.max(0, Math.min(rect.left, width - 1));
		int top = Math.max(0, Math.min(rect.top, height - 1));
		int w = Math.max(1, Math.min(rect.width(), width - left));
		int h = Math.max(1, Math.min(rect.height(), height - top));
		return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
	}
}
