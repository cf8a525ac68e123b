/*
 * Runs zxing decoding on its own looper thread, away from the thread that sends the frames. The
 * constructor fixes the reader hints. run() prepares the looper, builds a MultiFormatReader and a
 * Handler bound to that looper, then releases the latch that getHandler() waits on, so the thread
 * must be started before a caller can get its handler. Each decode message goes through
 * CameraManager (rotate, then a cropped luminance source) and the static decode, and gets one
 * reply on the capture handler; a quit message ends the loop.
 */
package com.obnovia.stocktake.ui.camera.decode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.obnovia.stocktake.IdResources;
import com.obnovia.xunxin.capture.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Background thread that decodes preview frames with zxing. Each IdResources.decode message
 * (obj = YUV data, arg1 = width, arg2 = height; turned as the user sees it on a portrait screen, then
 * cropped to the scan window) is answered to the capture handler with
 * decode_succeeded (obj = Decoded) or decode_failed.
 */
final class DecodeThread extends Thread {

    /** A decoded result with the cropped grey image of the frame it came from. */
    static final class Decoded {
        final Result result;
        /**
         * Built only after a successful decode, from the same luminance source the result was read
         * from.
         */
        final Bitmap bitmap;

        Decoded(Result result, Bitmap bitmap) {
            this.result = result;
            this.bitmap = bitmap;
        }
    }

    private final Handler captureHandler;
    /**
     * Filled once in the constructor and handed to the reader in run(); nothing changes it
     * afterwards.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Counted down once the handler exists; waiting on it in getHandler() also makes the handler
     * field written on this thread visible to the caller.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(Handler captureHandler, Vector<BarcodeFormat> decodeFormats, String characterSet,
                 ResultPointCallback pointCallback) {
        this.captureHandler = captureHandler;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // has to take the default branch.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // no choice given: products (1D) and QR codes
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
                    BarcodeFormat.DATA_MATRIX));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(decodeFormats));
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (pointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, pointCallback);
        }
    }

    Handler getHandler() {
        try {
            // Blocks until run() has created the handler; if the wait is interrupted, the
            // interrupt flag is set again and the returned handler may still be null.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        // Created after Looper.prepare() so the no-argument Handler binds to this thread's looper;
        // messages with any other what are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == IdResources.decode) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == IdResources.quit) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result rawResult = null;
        Bitmap bitmap = null;
        CameraManager manager = CameraManager.get();
        // With no CameraManager or no data, rawResult stays null and a decode_failed reply is
        // still sent.
        if (manager != null && data != null) {
            // The Point is read back after rotateIfPortrait, so the luminance source uses whatever
            // size the Point holds at that time.
            Point size = new Point(width, height);
            byte[] frame = manager.rotateIfPortrait(data, size);
            PlanarYUVLuminanceSource source = manager.buildLuminanceSource(frame, size.x, size.y);
            rawResult = decode(reader, source);
            if (rawResult != null) {
                bitmap = toBitmap(source);
            }
        }
        if (rawResult != null) {
            Message.obtain(captureHandler, IdResources.decode_succeeded, new Decoded(rawResult, bitmap)).sendToTarget();
        } else {
            Message.obtain(captureHandler, IdResources.decode_failed).sendToTarget();
        }
    }

    /** zxing decode of one luminance image; null when it holds no readable code. */
    static Result decode(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Clears the reader's state after success and failure alike, so one frame's state does
            // not carry over to the next.
            reader.reset();
        }
    }

    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        // renderThumbnail gives a reduced-size grey image as ARGB ints, and the row stride passed
        // to createBitmap equals its width.
        int[] pixels = source.renderThumbnail();
        int w = source.getThumbnailWidth();
        int h = source.getThumbnailHeight();
        return Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
    }
}
