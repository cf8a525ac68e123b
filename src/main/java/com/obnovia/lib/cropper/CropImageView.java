/*
 * Keeps two rectangles in view coordinates: imageRect, where the fitted picture is drawn, and
 * frame, the crop area kept inside imageRect. resetFrame() recomputes both whenever the picture,
 * the view size or the aspect settings change, so any earlier frame is lost. onDraw shades the
 * picture outside frame. onTouchEvent picks a drag mode on the first touch and then moves or
 * resizes frame. getCroppedImage maps frame back into bitmap pixels.
 */
package com.obnovia.lib.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging near a corner resizes it (keeping the aspect ratio when it is fixed).
 * {@link #getCroppedImage()} returns the part of the picture under the frame.
 */
public class CropImageView extends ImageView {
    /**
     * In view pixels, not dp. It is the smallest width or height a resize asks for before the
     * image bounds are applied.
     */
    private static final float MIN_FRAME = 48f;

    private Bitmap bitmap;
    /**
     * Where the bitmap sits on screen after the fit-center scaling. It is the bound for every move
     * and resize of frame.
     */
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private boolean fixedAspectRatio = false;
    private int aspectX = 1;
    private int aspectY = 1;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private float lastX, lastY;
    private int dragMode; // 0 none, 1 move, 2 resize from bottom-right, 3 resize from top-left
    /**
     * The corner grab distance, 24 dp in pixels; on a density-2 screen that is 48 px.
     */
    private final float touchRadius;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
        shadePaint.setColor(0x99000000);
        touchRadius = 24 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        super.setImageBitmap(bm);
        // A new picture always gets a fresh frame; this also runs when rotateImage() calls this
        // method.
        resetFrame();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        // A free frame does not depend on the ratio, so it is only refitted when the ratio is
        // enforced.
        if (fixedAspectRatio) {
            resetFrame();
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        this.fixedAspectRatio = fixed;
        resetFrame();
    }

    /** Rotates the picture clockwise by {@code degrees}; the frame starts over. */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Rotating by 90 swaps the sides, e.g. 400x300 becomes 300x400, and setImageBitmap refits
        // imageRect and frame to it.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The part of the picture under the frame, or null when there is no picture. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.width() <= 0 || imageRect.height() <= 0) {
            return null;
        }
        // View-to-bitmap scale. Example: bitmap 2000x1000 in imageRect 400x200 at (40,100) gives
        // sx = sy = 5. A frame at (140,120) sized 100x50 then crops x 500, y 100, w 500, h 250.
        float sx = bitmap.getWidth() / imageRect.width();
        float sy = bitmap.getHeight() / imageRect.height();
        int x = clamp((int) ((frame.left - imageRect.left) * sx), 0, bitmap.getWidth() - 1);
        int y = clamp((int) ((frame.top - imageRect.top) * sy), 0, bitmap.getHeight() - 1);
        // Width and height are clamped to what remains right of x and below y, so createBitmap
        // always stays inside the bitmap.
        int w = clamp((int) (frame.width() * sx), 1, bitmap.getWidth() - x);
        int h = clamp((int) (frame.height() * sy), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /** Fits the picture into the view and puts the largest frame allowed on it. */
    private void resetFrame() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fit-center scale. Example: content 400x600 and bitmap 2000x1000 give s = min(0.2, 0.6) =
        // 0.2, a 400x200 image, centred at top 200.
        float s = Math.min(vw / bitmap.getWidth(), vh / bitmap.getHeight());
        float iw = bitmap.getWidth() * s;
        float ih = bitmap.getHeight() * s;
        float left = getPaddingLeft() + (vw - iw) / 2f;
        float top = getPaddingTop() + (vh - ih) / 2f;
        imageRect.set(left, top, left + iw, top + ih);
        frame.set(imageRect);
        if (fixedAspectRatio) {
            // Tries full image width first and falls back to full height. Example: 16:9 on a
            // 400x200 image gives fh 225 > 200, so fh 200 and fw about 355.6.
            float ratio = aspectX / (float) aspectY;
            float fw = iw, fh = iw / ratio;
            if (fh > ih) {
                fh = ih;
                fw = ih * ratio;
            }
            frame.set(imageRect.centerX() - fw / 2f, imageRect.centerY() - fh / 2f,
                    imageRect.centerX() + fw / 2f, imageRect.centerY() + fh / 2f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Four bands shade the picture around frame: full-width strips above and below it, then
        // the left and right pieces beside it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before the inside test, so a touch near a corner inside the
                // frame resizes instead of moving. Bottom-right wins when both corners are in
                // reach.
                if (Math.hypot(x - frame.right, y - frame.bottom) < touchRadius) {
                    dragMode = 2;
                } else if (Math.hypot(x - frame.left, y - frame.top) < touchRadius) {
                    dragMode = 3;
                } else if (frame.contains(x, y)) {
                    dragMode = 1;
                } else {
                    dragMode = 0;
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch outside the frame makes the view decline the
                // gesture, so later events of that gesture do not come here.
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                if (dragMode == 1) {
                    // The step is limited so frame stays inside imageRect. Example: 10 px from the
                    // right edge, a drag of +30 moves only 10.
                    dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
                    dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else if (dragMode == 2 || dragMode == 3) {
                    // For the top-left corner, dragging left or up enlarges the frame, so the
                    // deltas are negated before resize().
                    resize(dragMode == 2 ? dx : -dx, dragMode == 2 ? dy : -dy, dragMode == 2);
                }
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragMode = 0;
                return true;
        }
    }

    private void resize(float dw, float dh, boolean fromBottomRight) {
        // Size is computed from the current size plus the drag, with MIN_FRAME as the floor.
        float w = Math.max(MIN_FRAME, frame.width() + dw);
        float h = Math.max(MIN_FRAME, frame.height() + dh);
        if (fixedAspectRatio) {
            // With a fixed ratio the height follows the width, so only the horizontal part of the
            // drag counts.
            h = w * aspectY / (float) aspectX;
        }
        if (fromBottomRight) {
            // The top-left corner stays put and the size is capped by the image's right and bottom
            // edges. With a fixed ratio, the width is then cut to fit the capped height and the
            // height is derived again, so the ratio survives both caps.
            w = Math.min(w, imageRect.right - frame.left);
            h = Math.min(h, imageRect.bottom - frame.top);
            if (fixedAspectRatio) {
                w = Math.min(w, h * aspectX / (float) aspectY);
                h = w * aspectY / (float) aspectX;
            }
            frame.right = frame.left + w;
            frame.bottom = frame.top + h;
        } else {
            // The mirror case: bottom-right stays put and the size is capped by the image's left
            // and top edges.
            w = Math.min(w, frame.right - imageRect.left);
            h = Math.min(h, frame.bottom - imageRect.top);
            if (fixedAspectRatio) {
                w = Math.min(w, h * aspectX / (float) aspectY);
                h = w * aspectY / (float) aspectX;
            }
            frame.left = frame.right - w;
            frame.top = frame.bottom - h;
        }
    }
}
