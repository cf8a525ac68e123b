/*
 * On each draw, asks CameraManager for the framing rectangle and paints a translucent mask around
 * it, eight bars marking its corners, a scan line and the hint text below it. The scan line moves
 * down one step per frame and wraps to the top. It re-posts an invalidate of just the window every
 * 30 ms, so the line keeps moving as long as the view is drawn. onSizeChanged passes the view's
 * size to the manager, which places the window within it.
 */
package com.obnovia.xunxin.capture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.obnovia.xunxin.capture.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the scan window, marks its corners,
 * sweeps a scan line through it and shows what to scan for the screen's mode (setType).
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 30L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int CORNER_COLOR = 0xFF1AAD19;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String hint = "将二维码/条码放入框内，即可自动扫描";
	/**
	 * -1 lies above any window top, so the next draw starts the line at frame.top.
	 */
	private int laserTop = -1;

	public ViewfinderView(Context context) {
		super(context);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The scan mode of the screen, which picks the hint under the window. */
	public void setType(String type) {
		// Matching ignores case. An unknown or null type leaves the current hint unchanged, but
		// the view is still redrawn.
		if ("goods_house".equalsIgnoreCase(type) || "add_goods".equalsIgnoreCase(type)) {
			hint = "请扫描商品条形码";
		} else if ("waybill_num".equalsIgnoreCase(type)) {
			hint = "请扫描物流单条形码";
		} else if ("bing_qrcode".equalsIgnoreCase(type) || "receive_qrcode".equalsIgnoreCase(type)) {
			hint = "请扫描商品二维码";
		} else if ("send_gift".equalsIgnoreCase(type)) {
			hint = "请扫描礼品二维码";
		}
		invalidate();
	}

	/** Restarts the drawing for a new scan. */
	public void drawViewfinder() {
		// Resetting to -1 sends the scan line back to the top on the next draw.
		laserTop = -1;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before CameraManager.init the size is not passed on, and the manager falls back to the
		// display size.
		CameraManager manager = CameraManager.get();
		if (manager != null) manager.setPreviewViewSize(w, h);
	}

	private float sp(float v) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager manager = CameraManager.get();
		// Nothing is drawn until CameraManager.init has run.
		if (manager == null) return;
		Rect frame = manager.getFramingRect();
		int width = getWidth(), height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four bands: full width above and below the window, and the two sides between its top and
		// bottom, so no area is darkened twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// Corner arms are a tenth of the window side and at least 4 px thick. A 540 px window
		// gives 54 px arms that are 6 px thick.
		int corner = frame.width() / 10, thick = Math.max(4, frame.width() / 80);
		paint.setColor(CORNER_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
		canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
		canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
		canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
		canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

		// The line restarts at the top when it is off the window or would reach the bottom edge.
		// Otherwise it moves a hundredth of the window height, at least 2 px: 5 px per frame for a
		// 540 px window.
		if (laserTop < frame.top || laserTop >= frame.bottom - thick) laserTop = frame.top;
		else laserTop += Math.max(2, frame.height() / 100);
		// Drawn between the corner bars, thick/2+1 px high, in the corner colour still set on the
		// paint.
		canvas.drawRect(frame.left + thick, laserTop, frame.right - thick, laserTop + thick / 2 + 1, paint);

		paint.setColor(Color.WHITE);
		paint.setTextSize(sp(14));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(hint, width / 2f, frame.bottom + sp(28), paint);

		// Only the window is invalidated, so the mask and the hint outside it repaint only on a
		// full invalidate, which is why setType calls invalidate().
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
