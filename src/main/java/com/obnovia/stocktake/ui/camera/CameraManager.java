package com.obnovia.stocktake.ui.camera;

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
 * Owns the (old API) camera for the zxing scan screens: opens it on a preview surface, hands single
 * preview frames to a decode handler, runs auto focus, and gives the framing rectangle that the
 * viewfinder draws and the decoder crops to. One instance per process: init() once, then get() or
 * getInstance().
 */
public final class CameraManager {

    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 900;
    private static final int MAX_FRAME_HEIGHT = 900;

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean initialized;
    private boolean previewing;
    private Point screenResolution;
    private Point cameraResolution;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private final AutoFocusHandler autoFocusCallback = new AutoFocusHandler();

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    /** Null until init() has run. */
    public static CameraManager get() {
        return cameraManager;
    }

    /** Same instance as get(). */
    public static CameraManager getInstance() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera and shows its preview on the holder's surface.
     *
     * @throws IOException when the camera can't be opened or the surface can't take the preview
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            if (!initialized) {
                initialized = true;
                initFromCameraParameters(camera);
            }
            setDesiredCameraParameters(camera);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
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
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /** The next preview frame is sent to handler as message what (obj = data, arg1/arg2 = size). */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The focus result is sent to handler as message what, 1.5 s later. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, what);
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // fixed-focus cameras refuse auto focus; scanning goes on without it
            }
        }
    }

    /** The centred square, in screen pixels, where the barcode is expected. */
    public Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = getScreenResolution();
            int width = clamp(screen.x * 3 / 4, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
            int height = clamp(screen.y * 3 / 4, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
            int size = Math.min(width, height);
            int left = (screen.x - size) / 2;
            int top = (screen.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /** The framing rectangle mapped onto preview-frame coordinates. */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = new Rect(getFramingRect());
            Point screen = getScreenResolution();
            Point preview = cameraResolution != null ? cameraResolution : screen;
            if (screen.x > 0 && screen.y > 0) {
                rect.left = rect.left * preview.x / screen.x;
                rect.right = rect.right * preview.x / screen.x;
                rect.top = rect.top * preview.y / screen.y;
                rect.bottom = rect.bottom * preview.y / screen.y;
            }
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** A luminance source over the part of a preview frame inside the framing rectangle. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        int left = Math.max(0, Math.min(rect.left, width - 1));
        int top = Math.max(0, Math.min(rect.top, height - 1));
        int w = Math.max(1, Math.min(rect.width(), width - left));
        int h = Math.max(1, Math.min(rect.height(), height - top));
        return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
    }

    private Point getScreenResolution() {
        if (screenResolution == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenResolution = new Point(dm.widthPixels, dm.heightPixels);
        }
        return screenResolution;
    }

    private void initFromCameraParameters(Camera camera) {
        Point screen = getScreenResolution();
        Camera.Parameters parameters = camera.getParameters();
        cameraResolution = findBestPreviewSize(parameters, screen);
    }

    private void setDesiredCameraParameters(Camera camera) {
        if (cameraResolution == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // some devices reject the size; the camera keeps its default preview size
        }
    }

    /** The supported preview size closest in pixel count to the screen. */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            Camera.Size s = parameters.getPreviewSize();
            return s != null ? new Point(s.width, s.height) : new Point(screen);
        }
        long target = (long) screen.x * screen.y;
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (Math.abs((long) s.width * s.height - target) < Math.abs((long) best.width * best.height - target)) {
                best = s;
            }
        }
        return new Point(best.width, best.height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Hands one preview frame to the registered handler. */
    private final class PreviewCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int what;

        void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (handler != null) {
                int width;
                int height;
                if (cameraResolution != null) {
                    width = cameraResolution.x;
                    height = cameraResolution.y;
                } else {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    width = size.width;
                    height = size.height;
                }
                Message message = handler.obtainMessage(what, width, height, data);
                message.sendToTarget();
                handler = null;
            }
        }
    }
}
