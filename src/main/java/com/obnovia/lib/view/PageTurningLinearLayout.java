package com.obnovia.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A list row that can turn away like a page (a quick turn about its left edge while fading out)
 * before it is removed. After the turn the row is reset, so a recycled row shows normally again.
 */
public class PageTurningLinearLayout extends LinearLayout {
    private static final long TURN_MS = 300;

    /** Called once the turn has finished. */
    public interface OnTurnFinishListener {
        void onTurnFinish();
    }

    public PageTurningLinearLayout(Context context) {
        super(context);
    }

    public PageTurningLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the row away, then calls {@code listener} (may be null). */
    public void turnPage(final OnTurnFinishListener listener) {
        animate().cancel();
        setPivotX(0);
        setPivotY(getHeight() / 2f);
        animate().rotationY(-90f).alpha(0f).setDuration(TURN_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setRotationY(0f);
                setAlpha(1f);
                if (listener != null) {
                    listener.onTurnFinish();
                }
            }
        }).start();
    }
}
