/*
 * Shows a photo that fits the view and can be zoomed and panned. Three matrices combine: base fits
 * the drawable, centred, into the view; user holds the pinch zoom and drag; draw is base followed
 * by user and becomes the image matrix in apply. scale tracks the user zoom and stays between 1
 * and MAX_SCALE. Every touch goes to both gesture detectors, and a zoomed photo keeps the touch
 * stream from its parent.
 */
package com.obnovia.lib.view.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view for full-screen photos: the picture fits the view, pinching zooms it (1x to 3x),
 * a zoomed picture can be dragged, a double tap resets it and a single tap goes to the
 * {@link PhotoViewAttacher.OnViewTapListener}.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 3f;

    private final Matrix base = new Matrix();
    private final Matrix user = new Matrix();
    private final Matrix draw = new Matrix();
    private float scale = 1f;
    private PhotoViewAttacher.OnViewTapListener tapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The new total zoom is clamped and only the ratio f is applied: at scale 2.5 with
                // factor 1.5 the target 3.75 becomes 3, so f = 1.2.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
                float f = target / scale;
                scale = target;
                // Reaching 1x resets the user matrix, which also drops any pan and centres the
                // fitted photo again.
                if (scale == 1f) {
                    user.reset();
                } else {
                    user.postScale(f, f, d.getFocusX(), d.getFocusY());
                }
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                user.reset();
                scale = 1f;
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging pans only while zoomed; returning false at 1x leaves the scroll
                // unhandled. The pan distance is not limited here.
                if (scale > 1f) {
                    user.postTranslate(-dx, -dy);
                    apply();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        user.reset();
        scale = 1f;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // Needs both a drawable and a laid-out size; it is called from setImageDrawable and
        // onSizeChanged, so whichever comes last computes the fit. CENTER keeps the aspect ratio.
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    private void apply() {
        draw.set(base);
        // postConcat puts user after base, so zoom and pan act in view pixels, the same units as
        // the pinch focus and scroll distances.
        draw.postConcat(user);
        setImageMatrix(draw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (scale > 1f && getParent() != null) {
            // A zoomed photo keeps the drag instead of the pager turning pages.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always true, so this view keeps getting the rest of each gesture, taps and double taps
        // included.
        return true;
    }
}
