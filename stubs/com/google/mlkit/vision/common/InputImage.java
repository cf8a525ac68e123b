// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not served). It keeps the picture as
// a zxing luminance source, so the barcode scanner stand-in can hand it to zxing.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class InputImage {
    private final LuminanceSource source;
    private final int rotationDegrees;

    private InputImage(LuminanceSource source, int rotationDegrees) {
        this.source = source;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new InputImage(new RGBLuminanceSource(w, h, pixels), rotationDegrees);
    }

    /** Uses the Y (luminance) plane of a YUV camera frame. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int w = image.getWidth();
        int h = image.getHeight();
        int rowStride = plane.getRowStride();
        byte[] data = new byte[w * h];
        for (int row = 0; row < h; row++) {
            buffer.position(row * rowStride);
            buffer.get(data, row * w, w);
        }
        return new InputImage(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false), rotationDegrees);
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** The picture as zxing reads it, turned upright. */
    public LuminanceSource getLuminanceSource() {
        LuminanceSource s = source;
        int turns = ((rotationDegrees % 360) + 360) % 360 / 90;
        if (turns > 0 && s.isRotateSupported()) {
            for (int i = 0; i < (4 - turns) % 4; i++) {
                s = s.rotateCounterClockwise();
            }
        }
        return s;
    }
}
