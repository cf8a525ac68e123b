/*
 * ListView with pull-to-refresh and pull-to-load-more. Drags resize the header's visible height at
 * the top, or the footer's bottom margin at the end. On release, a pull past its threshold sets
 * the busy flag and notifies the XListViewListener, and a Scroller animates the header or footer
 * back through computeScroll. Callers end each operation with stopRefresh or stopLoadMore.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

public class XListView extends ListView implements AbsListView.OnScrollListener { 

	/**
	 * -1 means there is no reference point yet; onTouchEvent takes one from the next event.
	 */
	private float lastY = -1;
	private Scroller scroller;
	private OnScrollListener scrollListener;

	private XListViewListener listener;

	private XListHeader headerView;
	private RelativeLayout headerContent;
	private TextView headerTime;
	/**
	 * Height of the header content, measured once after the first layout and 0 until then;
	 * releasing the header above it starts a refresh.
	 */
	private int headerHeight;

	private XListFooter footerView;

	private boolean pullLoadEnable;

	private boolean pullRefreshEnable = true;

	private boolean pullRefreshing = false; 

	private boolean pullLoading; 

	private boolean footerAdded = false;

	/**
	 * Item count from the last onScroll, including header and footer rows, used to tell that the
	 * last row is visible.
	 */
	private int totalItemCount;

	// 0 while the scroller resets the header, 1 while it resets the footer
	private int scrollMode;

	public XListView(Context context) 
	{
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);  
		init(context);
	}

	
	/**
	 * Grows the header by the damped drag and, unless a refresh is running, sets its state to 1
	 * above headerHeight and to 0 otherwise; setSelection(0) keeps the list pinned to the top
	 * while the header grows.
	 */
	private void updateHeaderHeight(float delta) 
	{
		headerView.setVisiableHeight((int) delta
				+ headerView.getVisiableHeight());
		if (pullRefreshEnable && !pullRefreshing) {
			if (headerView.getVisiableHeight() > headerHeight) {
				headerView.setState(1);
			} else {
				headerView.setState(0);
			}
		}
		setSelection(0);  
	}
	
	private void updateFooterHeight(float delta) {
		int height = footerView.getBottomMargin() + (int) delta;
		if (pullLoadEnable && !pullLoading) {
			// The footer state follows whether the margin passes -50, the same bound onTouchEvent
			// checks on release before starting a load.
			if (height > -50) {
				footerView.setState(1);
			} else {
				footerView.setState(0);
			}
		}
		footerView.setBottomMargin(height);
		
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Registers the list itself as the real scroll listener; the overridden
		// setOnScrollListener only stores a listener to forward to.
		super.setOnScrollListener(this);

		headerView = new XListHeader(context);
		headerContent = (RelativeLayout) headerView
				.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) headerView
				.findViewById(R.id.xlistview_header_time);
		addHeaderView(headerView);

		footerView = new XListFooter(context);

	
		headerView.getViewTreeObserver().addOnGlobalLayoutListener( 
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						headerHeight = headerContent.getHeight();  
						getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
		// Because setOnScrollListener is overridden, this listener is stored as scrollListener,
		// and a caller's later setOnScrollListener replaces it, ending the load on idle.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int s) {
				 // Idle with the last row visible starts loading only when pullLoadEnable is set and
				 // no load is running.
				 if(s==this.SCROLL_STATE_IDLE&&v.getLastVisiblePosition()==v.getCount()-1
						 &&pullLoadEnable&&!pullLoading)
				 {
					 startLoadMore();
				 }
			}
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}
	public interface XListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public interface  OnXScrollListener extends OnScrollListener { 
		public void onListViewScrolled(View view);   
		 
	} 
	public void setXListViewListener(XListViewListener xListViewListener) {
		this.listener = xListViewListener;
	}

	/**
	 * Setting pullRefreshing to false first lets resetHeaderHeight animate the header down to 0.
	 */
	public void stopRefresh() {
		if (pullRefreshing == true) {
			pullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading == true) {
			pullLoading = false;
			footerView.setState(0);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void invokeOnScrolling() {
		if (scrollListener instanceof OnXScrollListener) {
      OnXScrollListener l = (OnXScrollListener) scrollListener; 
      l.onListViewScrolled(this);  
    	}
	}
	/**
	 * Animates the header to 0, or to headerHeight while a refresh runs: refreshing at 150 with
	 * headerHeight 100 scrolls from 150 by -50 over 400 ms. While refreshing at or below
	 * headerHeight, it is left as it is.
	 */
	private void resetHeaderHeight() {  
		int height = headerView.getVisiableHeight();
		if (height == 0)
			return;
		if (pullRefreshing && height <= headerHeight) {    
			return;
		}
		int finalHeight = 0;
		if (pullRefreshing && height > headerHeight) {  
			finalHeight = headerHeight;
		}
		scrollMode=0;
		scroller.startScroll(0, height, 0, finalHeight - height, 400); 
		invalidate(); 
	}
	/**
	 * Only a positive bottom margin is animated back to 0.
	 */
	private void resetFooterHeight() {
		int bottomMargin = footerView.getBottomMargin();
		if (bottomMargin > 0) {  
			scrollMode=1;
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
			invalidate();
		}
	}
	private void startLoadMore()
	{
		pullLoading = true;
		footerView.setState(2);
		if (listener != null) { 
			listener.onLoadMore();
		}
	}

	/**
	 * Applies each Scroller step to the header or the footer, as scrollMode selects, and
	 * postInvalidate brings another call until the scroll ends.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if(scrollMode==0)
				headerView.setVisiableHeight(scroller.getCurrY());
			else footerView.setBottomMargin(scroller.getCurrY());
			postInvalidate();
			invokeOnScrolling(); 
		}
		super.computeScroll();  
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (footerAdded == false) {
			footerAdded = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollListener!=null)
		{
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {  
		this.totalItemCount = totalItemCount;
		if(scrollListener!=null)
		{ 
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break; 
		case MotionEvent.ACTION_MOVE:
			// Movement is divided by 1.8 as resistance, so a 90px drag changes the header by 50px.
			// The header takes the drag when the first row is visible and the header is open or
			// the drag goes down; otherwise the footer takes it at the last row when its margin is
			// positive or the drag goes up.
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0
					&& (headerView.getVisiableHeight() > 0 || deltaY > 0))
			{

				updateHeaderHeight(deltaY / 1.8f);
				invokeOnScrolling(); 
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (footerView.getBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / 1.8f);
			}
			break;
		// Up, cancel and every other action end the drag. A header above headerHeight starts a
		// refresh, and a footer margin above -50 starts a load when none is running. The header or
		// footer is then animated back.
		default: 
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (pullRefreshEnable
						&& headerView.getVisiableHeight() > headerHeight) {
					pullRefreshing = true;
					headerView.setState(2); 
					if (listener != null) {
						listener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == totalItemCount - 1) {
				if (pullLoadEnable
						&& footerView.getBottomMargin() > -50 && !pullLoading) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Enabling clears pullLoading, shows the footer and lets a click on it start a load; disabling
	 * hides the footer and removes the click.
	 */
	public void setPullLoadEnable(boolean enable) {
		this.pullLoadEnable = enable;
		if (!pullLoadEnable) {
			footerView.hide();
			footerView.setOnClickListener(null);
		} else {
			pullLoading = false;
			footerView.show();
			footerView.setState(0);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		this.pullRefreshEnable = enable;
		// INVISIBLE hides the header content but keeps its size, so headerHeight stays as
		// measured.
		if (!pullRefreshEnable) {
			headerContent.setVisibility(View.INVISIBLE);
		} else {
			headerContent.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener=l;
	}
}
