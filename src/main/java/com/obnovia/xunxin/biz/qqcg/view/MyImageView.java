/*
 * ImageView that draws its drawable clipped to the opaque pixels of a mask bitmap. Each onDraw
 * renders the current drawable into a new bitmap, paints the mask into an offscreen layer, then
 * paints the drawable over it with SRC_IN, scaled to cover the mask. Without setMask, the first
 * rendered bitmap becomes the mask and is kept for later draws until setMask replaces it.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("DrawAllocation")
public class MyImageView extends ImageView {
	private Bitmap mask;
	private Paint paint;
	private Bitmap drawableBitmap;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Renders the drawable at its intrinsic size, choosing RGB_565 only for opaque drawables; a
	 * null drawable or a non-positive intrinsic size throws inside the try, so null comes back and
	 * onDraw draws nothing.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap
					.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			drawable.draw(canvas);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}


	@Override
	@SuppressLint({"DrawAllocation","WrongConstant"})
	protected void onDraw(Canvas canvas) {
		drawableBitmap = drawableToBitmap(getDrawable());
		if (drawableBitmap == null) {
			return;
		}
		paint = new Paint();
		if (mask == null) {
			mask = drawableBitmap;
		}
		// The separate layer makes SRC_IN combine with the mask alone rather than with whatever
		// the canvas already holds.
		canvas.saveLayer(0, 0, mask.getWidth(), mask.getHeight(), null,
				Canvas.ALL_SAVE_FLAG
		);

		canvas.drawBitmap(mask, 0, 0, paint);

		// Draw the image only where the mask is opaque, scaled to cover the mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Matrix matrix = new Matrix();
		float scale = 1.0f;
		// The larger ratio makes the image cover the mask: a 100x100 mask and a 200x50 image give
		// ratios 0.5 and 2, so scale 2 yields 400x100, cropped on the right.
		if ((mask.getWidth() * 1.0 / drawableBitmap.getWidth()) > (mask.getHeight() * 1.0 / drawableBitmap
				.getHeight())) {
			scale = (float) (mask.getWidth() * 1.0 / drawableBitmap.getWidth());
		} else {
			scale = (float) (mask.getHeight() * 1.0 / drawableBitmap.getHeight());
		}
		matrix.postScale(scale, scale);
		canvas.drawBitmap(drawableBitmap, matrix, paint);
		paint.setXfermode(null);
		canvas.restore();
	}

	public void setMask(int res) {
		mask = BitmapFactory.decodeResource(getResources(), res);
		postInvalidate();
	}
}
