/*
 * Draws the barcode-scanning overlay over a camera preview: a dimmed mask outside the framing
 * rectangle taken from CameraManager, L-shaped corner marks, a centered hint line below the frame,
 * a pulsing horizontal laser line and dots for possible result points. While no result bitmap is
 * set, each onDraw schedules another redraw of just the frame region after 100 ms, which drives
 * both the laser pulse and the fading of points. Points arrive through addPossibleResultPoint, for
 * example via ViewfinderPointCallback, and are handed over to onDraw under the view's own lock. A
 * set result bitmap replaces the scanning decorations and stops the redraw loop until
 * clearResultBitmap is called.
 */
package com.obnovia.stocktake.ui.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.xunxin.capture.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderViewST extends View {

  /**
   * Shared by all instances and overwritten by each constructor; the dp sizes below are turned
   * into pixels by multiplying by it.
   */
  private static float density;//屏幕的密度

  /**
   * Laser alpha steps, one per redraw: rises from transparent to opaque and back over eight
   * frames, about 0.8 s at the 100 ms redraw delay.
   */
  private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
  private static final long ANIMATION_DELAY = 100L;
  private static final int OPAQUE = 0xFF;
  /**
   * Length in pixels of each arm of a corner mark, set from density in the constructor.
   */
  private int cornerLength;
  private int cornerThickness = 5;//取景框四个角的厚度

  private final Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int resultColor;
  private final int frameColor;
  private final int laserColor;
  private final int pointColor;
  /**
   * Position in SCANNER_ALPHA for the next laser draw, kept within 0..7 by the modulo in onDraw.
   */
  private int scannerAlphaIndex;

  /**
   * Points reported since the last draw; onDraw replaces it with a fresh set whenever it holds
   * points, and it is guarded by this view's monitor together with lastPossibleResultPoints.
   */
  private Collection<ResultPoint> possibleResultPoints;
  /**
   * Points drawn brightly in the previous frame, drawn once more faded; null when the previous
   * frame had none.
   */
  private Collection<ResultPoint> lastPossibleResultPoints;

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderViewST(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    Resources resources = getResources();
    maskColor = resources.getColor(ResourceIds.viewfinder_mask);
    resultColor = resources.getColor(ResourceIds.result_view);
    frameColor = resources.getColor(ResourceIds.viewfinder_frame);
    laserColor = resources.getColor(ResourceIds.viewfinder_laser);
    pointColor = resources.getColor(ResourceIds.possible_result_points);
    scannerAlphaIndex = 0;
    possibleResultPoints = new HashSet<ResultPoint>(5);

    ViewfinderViewST.density = context.getResources().getDisplayMetrics().density;
    // With density 3, for example, corner arms are 90 px long and 6 px thick, and the hint text
    // later gets size 42 px.
    cornerLength = (int) (30 * density);
    // Replaces the field's initial 5, so the thickness is always 2 dp.
    cornerThickness = (int) (2 * density);
  }

  public void setType(String type) {

  }

  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {

    // Without a camera manager or framing rectangle nothing is drawn and no delayed redraw is
    // posted, so the view stays blank until something else invalidates it.
    if (CameraManager.get() == null)
      return;

    Rect frame = CameraManager.get().getFramingRect();
    if (frame == null) {
      return;
    }

    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // Draw the exterior (i.e. outside the framing rect) darkened
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    canvas.drawRect(0, 0, width, frame.top, paint);
    // The side and bottom strips start one pixel past frame.right and frame.bottom, leaving the
    // frame's right column and bottom row undimmed, as part of the frame.
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    if (resultBitmap != null) {
      // Draw the opaque result bitmap over the scanning rectangle
      paint.setAlpha(OPAQUE);
      canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
    } else {

      paint.setColor(frameColor);
      //四个角
      int left = frame.left;
      int right = frame.right;
      int top = frame.top;
      int bottom = frame.bottom;
      // Each corner is two bars forming an L that hugs the frame from outside; with density 2 the
      // top-left pair covers x from left-4 to left+60 above the top edge, and y from top to top+60
      // left of the left edge.
      canvas.drawRect(left - cornerThickness, top - cornerThickness, left + cornerLength, top, paint);
      canvas.drawRect(left - cornerThickness, top, left, top + cornerLength, paint);

      canvas.drawRect(right - cornerLength, top - cornerThickness, right + cornerThickness, top, paint);
      canvas.drawRect(right, top, right + cornerThickness, top + cornerLength, paint);

      canvas.drawRect(left, bottom, left + cornerLength, bottom + cornerThickness, paint);
      canvas.drawRect(left - cornerThickness, bottom - cornerLength, left, bottom + cornerThickness, paint);

      canvas.drawRect(right - cornerLength, bottom, right, bottom + cornerThickness, paint);
      canvas.drawRect(right, bottom - cornerLength, right + cornerThickness, bottom + cornerThickness, paint);

      paint.setColor(Color.rgb(184, 184, 184));
      paint.setTextSize(14 * density);
      String tipText = "请移动手机对焦扫码";
      // Centered horizontally by subtracting the measured text width from the canvas width and
      // halving; the baseline sits 28 dp below the frame's bottom.
      canvas.drawText(tipText, (width - paint.measureText(tipText)) / 2, frame.bottom + 28 * density, paint);

      paint.setColor(laserColor);
      paint.setAlpha(SCANNER_ALPHA[scannerAlphaIndex]);
      // Advance and wrap, so successive frames use alphas such as 192, 128, 64, 0, 64.
      scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
      // The laser is a 3 px band at the vertical middle: for a frame with top 100 and height 300,
      // middle is 250 and the band covers rows 249 to 251.
      int middle = frame.height() / 2 + frame.top;
      canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

      // addPossibleResultPoint locks the same monitor, so the set cannot change while it is
      // swapped here; points reported afterwards go into the new set.
      synchronized (this) {
      Collection<ResultPoint> currentPossible = possibleResultPoints;
      Collection<ResultPoint> currentLast = lastPossibleResultPoints;
      if (currentPossible.isEmpty()) {
        // No new points: the previous batch is still drawn faded below through currentLast, then
        // dropped.
        lastPossibleResultPoints = null;
      } else {
        // New points get a fresh set so that this batch becomes last for the next draw: each batch
        // is shown once at radius 6 fully opaque, then once at radius 3 at half alpha.
        possibleResultPoints = new HashSet<ResultPoint>(5);
        lastPossibleResultPoints = currentPossible;
        paint.setAlpha(OPAQUE);
        paint.setColor(pointColor);
        for (ResultPoint point : currentPossible) {
          // Point coordinates are offset by the frame's top-left corner, so they are taken as
          // relative to the framing rectangle.
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
        }
      }
      if (currentLast != null) {
        paint.setColor(pointColor);
        paint.setAlpha(OPAQUE / 2);
        for (ResultPoint point : currentLast) {
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
        }
      }
      }

      // Request another update at the animation interval, but only repaint the laser line,
      // not the entire viewfinder mask.
      postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
  }

  /**
   * Returns the next draw to the mask color and scanning decorations; the invalidate is what
   * restarts the delayed redraw loop.
   */
  public void clearResultBitmap() {
    resultBitmap = null;
    invalidate();
  }

  /**
   * May be called while onDraw runs; the lock shared with the swap block keeps the add away from
   * the set being iterated.
   */
  public synchronized void addPossibleResultPoint(ResultPoint point) {
    possibleResultPoints.add(point);
  }
}
