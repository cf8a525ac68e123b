/*
 * Pull-to-refresh header that drives one status label from swipe callbacks. onMove switches
 * between a pull prompt and a release prompt around a 60dp threshold and records whether the drag
 * is past it. onRefresh shows a loading text and onComplete a finished text. onReset and
 * onComplete clear the recorded flag.
 */
package com.obnovia.stocktake.ui.view.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;

public class TwitterRefreshHeaderView extends RefreshHeaderBaseView {

    private TextView statusText;
    /**
     * True while the last move went beyond the threshold; it is written only by onMove, onReset
     * and onComplete.
     */
    private boolean readyToRelease = false;
    private int triggerOffset = getResources().getDimensionPixelOffset(R.dimen.common_60dp);


    public TwitterRefreshHeaderView(Context context) {
        this(context, null);
    }

    public TwitterRefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwitterRefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMove(int offset, boolean isComplete, boolean automatic) {

        if (isComplete)
            return;

        // The two strict comparisons leave an offset equal to the threshold untouched: with 60px,
        // 61 shows the release prompt, 60 keeps the previous text and flag, and 59 shows the pull
        // prompt.
        if (offset > triggerOffset) {
            statusText.setText("松开刷新");
            if (!readyToRelease) {
                readyToRelease = true;
            }
        } else if (offset < triggerOffset) {
            if (readyToRelease) {
                readyToRelease = false;
            }
            statusText.setText("下拉刷新");
        }

    }

    @Override
    public void onRefresh() {
        statusText.setText("正在加载...");
    }

    @Override
    public void onRelease2() {
        Log.d("TwitterRefreshHeader", "onRelease()");
    }

    @Override
    public void onPrepare2() {
        Log.d("TwitterRefreshHeader", "onPrepare()");
    }

    @Override
    public void onReset() {
        readyToRelease = false;
    }

    @Override
    public void onComplete() {
        readyToRelease = false;
        statusText.setText("加载完成");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // statusText is used without a null check, so the header must be inflated from a layout
        // that contains this id.
        statusText = (TextView) findViewById(IdResources.tvRefresh);
    }
}
