/*
 * Draws the LETTERS column in equal slices of the view's height and maps touches back to a slice
 * index. A press or slide that lands in a new slice updates current, shows the letter in the bound
 * TextView, tells the listener and redraws with that letter in red. Release or cancel clears
 * current and hides the TextView.
 */
package com.obnovia.xunxin.biz.qqcg.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The vertical letter bar beside the member list ("↑", "☆", A–Z, "#"). Touching or sliding over
 * it reports the letter under the finger and shows it in the bound TextView until released.
 */
public class AlphabetScrollBar extends View {

	public interface OnTouchBarListener {
		void onLetterSelected(String letter);
	}

	public static final String[] LETTERS = {"↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchBarListener listener;
	private TextView letterView;
	/**
	 * Index of the highlighted letter, or -1 when none is highlighted. It lets onTouchEvent fire
	 * only when the finger enters a new slice, not on every move inside one.
	 */
	private int current = -1;

	public AlphabetScrollBar(Context context) {
		super(context);
	}

	public AlphabetScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchBarListener(OnTouchBarListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView letterView) {
		this.letterView = letterView;
	}

	/** The letter at a y position inside the bar. */
	public String letterAt(float y) {
		int h = getHeight();
		if (h <= 0) return LETTERS[0];
		// Slices the height into 29 parts. With a height of 290, y 25 gives 2.5, which truncates
		// to 2, "A". A y beyond either end is clamped to the first or last letter.
		int i = (int) (y / h * LETTERS.length);
		if (i < 0) i = 0;
		if (i >= LETTERS.length) i = LETTERS.length - 1;
		return LETTERS[i];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				String letter = letterAt(event.getY());
				int index = java.util.Arrays.asList(LETTERS).indexOf(letter);
				if (index != current) {
					current = index;
					if (letterView != null) {
						letterView.setText(letter);
						letterView.setVisibility(View.VISIBLE);
					}
					if (listener != null) listener.onLetterSelected(letter);
					invalidate();
				}
				// Consuming the down event is what lets the view receive the move and up events
				// that follow.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				current = -1;
				if (letterView != null) letterView.setVisibility(View.GONE);
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		int w = getWidth();
		if (h <= 0) return;
		float cell = (float) h / LETTERS.length;
		paint.setTextSize(cell * 0.7f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == current ? Color.RED : Color.DKGRAY);
			// Each letter is centred horizontally, with its baseline a fifth of a slice above the
			// slice bottom. A height of 290 gives slices of 10 and a text size of 7, with "↑" at
			// baseline 8.
			canvas.drawText(LETTERS[i], w / 2f, cell * (i + 1) - cell * 0.2f, paint);
		}
	}
}
