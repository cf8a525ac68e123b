package com.obnovia.stocktake.ui.camera.decode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.ui.activity.BaseActivity;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.camera.view.ViewfinderPointCallback;
import com.obnovia.xunxin.capture.camera.CameraManager;

import java.util.Vector;

/**
 * Drives one scan session on the scan screens: starts the camera preview, asks for preview frames
 * and auto focus, and passes each decoded barcode to the screen (the stocktake CaptureActivity.handleDecode,
 * the qqcg capture screen's handleDecodeResult, or BaseActivity.onScanResult for the other stocktake scan
 * screens). After a result the session ends (its decode thread stops); the screen makes a new handler to
 * scan again. Messages use the zxing ids in IdResources
 * (auto_focus, decode_succeeded, decode_failed, restart_preview, quit).
 */
public final class CaptureHandler extends Handler {

    private enum State { PREVIEW, SUCCESS, DONE }

    private final Activity activity;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureHandler(Activity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        ResultPointCallback pointCallback = null;
        if (activity instanceof CaptureActivity && ((CaptureActivity) activity).getViewfinderView() != null) {
            pointCallback = new ViewfinderPointCallback(((CaptureActivity) activity).getViewfinderView());
        }
        decodeThread = new DecodeThread(this, decodeFormats, characterSet, pointCallback);
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager manager = CameraManager.get();
        if (manager != null) {
            manager.startPreview();
        }
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        CameraManager manager = CameraManager.get();
        if (what == IdResources.auto_focus) {
            // keep focusing while a frame is awaited
            if (state == State.PREVIEW && manager != null) {
                manager.requestAutoFocus(this, IdResources.auto_focus);
            }
        } else if (what == IdResources.restart_preview) {
            restartPreviewAndDecode();
        } else if (what == IdResources.decode_succeeded) {
            if (state == State.DONE) {
                return;
            }
            state = State.SUCCESS;
            Message.obtain(decodeThread.getHandler(), IdResources.quit).sendToTarget();
            Bitmap barcode = message.obj instanceof DecodeThread.Decoded ? ((DecodeThread.Decoded) message.obj).bitmap : null;
            Result result = message.obj instanceof DecodeThread.Decoded ? ((DecodeThread.Decoded) message.obj).result : (Result) message.obj;
            deliver(result, barcode);
        } else if (what == IdResources.decode_failed) {
            // no barcode in that frame: ask for the next one
            state = State.PREVIEW;
            if (manager != null) {
                manager.requestPreviewFrame(decodeThread.getHandler(), IdResources.decode);
            }
        }
    }

    private void deliver(Result result, Bitmap barcode) {
        if (activity instanceof CaptureActivity) {
            ((CaptureActivity) activity).handleDecode(result, barcode);
        } else if (activity instanceof com.obnovia.xunxin.capture.camera.CaptureActivity) {
            ((com.obnovia.xunxin.capture.camera.CaptureActivity) activity).handleDecodeResult(result, barcode);
        } else if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onScanResult(result, barcode);
        }
    }

    /** Stops the preview and the decode thread; no message reaches the screen afterwards. */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager manager = CameraManager.get();
        if (manager != null) {
            manager.stopPreview();
        }
        Message.obtain(decodeThread.getHandler(), IdResources.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(IdResources.decode_succeeded);
        removeMessages(IdResources.decode_failed);
        removeMessages(IdResources.auto_focus);
        removeMessages(IdResources.restart_preview);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager manager = CameraManager.get();
            if (manager != null) {
                manager.requestPreviewFrame(decodeThread.getHandler(), IdResources.decode);
                manager.requestAutoFocus(this, IdResources.auto_focus);
            }
            if (activity instanceof CaptureActivity) {
                ((CaptureActivity) activity).drawViewfinder();
            } else if (activity instanceof com.obnovia.xunxin.capture.camera.CaptureActivity) {
                ((com.obnovia.xunxin.capture.camera.CaptureActivity) activity).resetViewfinder();
            }
        }
    }
}
