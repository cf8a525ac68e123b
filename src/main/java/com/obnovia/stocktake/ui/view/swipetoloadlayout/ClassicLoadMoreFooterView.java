/*
 * Footer that shows load-more state with a label and a progress bar, both looked up once inflation
 * finishes. While the footer is dragged, onMove hides the bar and picks a pull prompt or a release
 * prompt by comparing the drag with a 60dp threshold. startLoadMore shows the bar and onComplete
 * hides it again.
 */
package com.obnovia.stocktake.ui.view.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;

public class ClassicLoadMoreFooterView extends LoadMoreFooterBaseView {

    private TextView loadMoreText;
    private ProgressBar progressBar;
    /**
     * Release threshold in pixels; the initializer can call getResources because field
     * initializers run after the FrameLayout constructor.
     */
    private int releaseOffset = getResources().getDimensionPixelOffset(R.dimen.common_60dp);


    public ClassicLoadMoreFooterView(Context context) {
        this(context, null);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicLoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void startLoadMore() {
        loadMoreText.setText("加载更多");
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onMove(int offset, boolean isComplete, boolean automatic) {
        // Once loading has finished, drag updates leave the label and bar as they are.
        if (isComplete)
            return;

        progressBar.setVisibility(GONE);
        // Footer offsets are negative when pulled up, so the sign is flipped: with a 60px
        // threshold, an offset of -70 gives 70 >= 60 and the release prompt, while -40 keeps the
        // pull prompt.
        if (-offset >= releaseOffset) {
            loadMoreText.setText("释放加载更多");
        } else {
            loadMoreText.setText("上拉加载更多");
        }
    }

    @Override
    public void onRelease2() {

    }

    @Override
    public void onPrepare2() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both fields are used without null checks, so the footer must be inflated from a layout
        // that contains these ids.
        loadMoreText = (TextView) findViewById(IdResources.tvLoadMore);
        progressBar = (ProgressBar) findViewById(IdResources.progressbar);
    }
}
