/*
 * Lists union orders read from local storage through OrderManager, filtered by one of five state
 * tabs and shown newest first. On start it posts sync command 18 to XunXinBizApplication, and
 * pull-to-refresh posts the same command. OrderLoadTask queries the chosen state off the main
 * thread, then on the main thread picks the loading view, the no-data view or the list, using
 * unionOrderSyncState to tell a finished empty sync from one still running. Tab clicks and two
 * broadcast actions start new loads, and the list grows in pages of pageSize rows through the
 * adapter's count and the static pageIndex.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.dao.OrderManager;
import app.db.dao.VersionDao;
import app.model2.UnionOrder;
import app.net.UnionOrderHttp;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.UnionOrderAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class UnionOrderActivity extends BaseActivity2 implements
		XListView.XListViewListener,SwipeRefreshLayout.OnRefreshListener {

	private UnionOrderAdapter orderAdapter;
	private XListView orderListView;
	private LinearLayout loadingLayout;
	/**
	 * Public and static, so it refers to the layout of the most recently created instance;
	 * assigned in initViews.
	 */
	public static LinearLayout noDataLayout;

	private List<UnionOrder> orders = null;

	
	private OrderManager orderManager;

	/**
	 * Static, so its value carries across instances; reset to 1 when a load returns orders or
	 * message 1 arrives, and raised by onLoadMore.
	 */
	private static int pageIndex = 1;
	private static int pageSize = 100;

	private String orderVersion;

	private TitleBar2 titleBar = null;
	
	private RelativeLayout defaultTab,takingTab,deliveryTab,successTab,cancelTab;
	
	private SwipeRefreshLayout swipeRefresh;// 刷新
	
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unionorder_activity);
		XunXinBizApplication.getInstance().prepare();
		titleBar = getTitleBar();
		titleBar.setTitle("联盟订单", Color.rgb(255, 255, 255));
		
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UnionOrderActivity.this.finish();
			}
		});
		
		// initViews must come first, because initData uses the adapter, loading view and list view
		// that it creates.
		initViews();
		initData();
		
	}

	/** 数据加载、排序、显示 */
	public class OrderLoadTask extends AsyncTask<Integer, Integer, List<UnionOrder>> {
		@Override
		protected List<UnionOrder> doInBackground(Integer... params) {
			// The orders field is replaced by the last loaded tab's list in onPostExecute. Later
			// load-more pages are cut from this list.
			List<UnionOrder> loaded = orderManager.getOrdersByState(params[0]);

			orderVersion = VersionDao.getInstance().findVersion("xxorder");

			if (null != loaded && loaded.size() > 0) {
				sortOrders(loaded);
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(List<UnionOrder> result) {
			super.onPostExecute(result);
			// The field is replaced even by a null or empty result, and later load-more pages are
			// taken from it.
			orders = result;

			// unionOrderSyncState 2 means the sync has finished. Below 2, an empty result keeps the loading
			// view up, because the sync may still bring orders.
			if (XunXinBizApplication.unionOrderSyncState == 2) {
				swipeRefresh.setRefreshing(false);
			}

			// Only the finished-sync empty case clears the adapter; while the sync is running, an
			// empty result leaves the adapter's previous rows and count in place.
			if ((result == null || result.size() == 0)
					&& XunXinBizApplication.unionOrderSyncState == 2) {
				orderAdapter.count = 0;
				orderAdapter.setOrders(result);
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
				orderAdapter.notifyDataSetChanged();
				
			} else if ((result == null || result.size() == 0)
					&& XunXinBizApplication.unionOrderSyncState < 2) {
				loadingLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);

			} else if ((null != result && result.size() > 0)) {
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.GONE);

				// Each non-empty result starts again at the first page of pageSize rows.
				pageIndex = 1;
				showOrders(pageIndex, result, 1);
				swipeRefresh.setRefreshing(false);
			}
			
			// The title shows the full loaded size, not the number of rows currently displayed.
			if(result!=null)
			{
				titleBar.setTitle("联盟订单("+result.size()+")", Color.rgb(255, 255, 255));
			}
			else
				titleBar.setTitle("联盟订单("+0+")", Color.rgb(255, 255, 255));
			

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the main thread before the query. onPostExecute clears the spinner only when
			// the sync state is 2 or orders were found.
			swipeRefresh.setRefreshing(true);

		}

	}

	/** 显示订单，更新订单数量 */
	private void showOrders(int pageIndex, List<UnionOrder> orders, int updateType) {
		// updateType 1 hands the adapter a new list; any other value only changes how many rows show.
		// With 250 orders, page 1 gives count 100 with load-more on. Page 3 gives 300 ≥ 250, so
		// the count is 250 and load-more is off.
		if (updateType == 1) {
			orderAdapter.setOrders(orders);
			if ((pageIndex * pageSize) < orders.size()) {
				orderAdapter.count = pageIndex * pageSize;
				orderListView.setPullLoadEnable(true);
			} else {
				orderAdapter.count = orders.size();
				orderListView.setPullLoadEnable(false);
			}
		} else {
			if ((pageIndex * pageSize) < orders.size()) {
				orderAdapter.count = pageIndex * pageSize;
				orderListView.setPullLoadEnable(true);
			} else {
				orderAdapter.count = orders.size();
				orderListView.setPullLoadEnable(false);
			}
		}
		// Notifies only when the page's first row lies inside the list. With 250 orders, page 3
		// starts at 200 and notifies, while page 4 starts at 300 and does not.
		if (((pageIndex - 1) * pageSize) < orders.size()) {
			orderAdapter.notifyDataSetChanged();
		}
	}

	private void initData() {
		loadingLayout.setVisibility(View.VISIBLE);// 加载数据圈圈显示
		XunXinBizApplication.getInstance();
		// The sync is only posted here. The OrderLoadTask below reads what is stored locally now,
		// so it can come back empty while unionOrderSyncState is still below 2.
		XunXinBizApplication.postSyncCommand(18);
		//第一次进入界面进行查询的操作
		new OrderLoadTask().execute(-1);
		// The adapter is attached after the task starts. onPostExecute runs on the main thread
		// after onCreate returns, so the list already has it by then.
		orderAdapter.bindLoadingView(loadingLayout);
		orderListView.setAdapter(orderAdapter);
		orderListView.setXListViewListener(this);
		orderListView.setFocusable(false);
	}

	private void initViews() {
		orders  = new ArrayList<UnionOrder>();
		List<UnionOrder> orderRecords = new ArrayList<UnionOrder>();
		orderManager = OrderManager.getInstance();
		loadingLayout = getLoadingLayout();//加载数据视图
		swipeRefresh= (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		swipeRefresh.setColorScheme(R.color.orange, R.color.red, R.color.green,
				R.color.blue);
		swipeRefresh.setOnRefreshListener(this);
		orderAdapter = new UnionOrderAdapter(this, resultHandler);//填充适配器
		orderAdapter.setLoadingView(loadingLayout);
		orderListView= (XListView) findViewById(R.id.orderlist_one);
		noDataLayout = (LinearLayout) findViewById(R.id.nodata_ly);

		UnionOrderHttp orderH = new UnionOrderHttp(this, null, 0);
		
		//订单状态标签
		defaultTab = (RelativeLayout) findViewById(R.id.default_rl);
		takingTab = (RelativeLayout) findViewById(R.id.jiedan_rl);
		deliveryTab = (RelativeLayout) findViewById(R.id.delivery_rl);
		successTab = (RelativeLayout) findViewById(R.id.success_rl);
		cancelTab = (RelativeLayout) findViewById(R.id.cancel_rl);
		//初始化加载界面
		clearTabSelection();
		defaultTab.setSelected(true);
		
		// Tabs map to the state codes passed to OrderLoadTask: default -1, taking 0, delivery 1,
		// success 2, cancel 3.
		defaultTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//每次点击选择后都刷新一边查询
				clearTabSelection();
				defaultTab.setSelected(true);
				new OrderLoadTask().execute(-1);
			}
		});
		
		takingTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearTabSelection();
				takingTab.setSelected(true);
				new OrderLoadTask().execute(0);
				
			}
		});
		deliveryTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearTabSelection();
				deliveryTab.setSelected(true);
				new OrderLoadTask().execute(1);
			}
		});
		successTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearTabSelection();
				successTab.setSelected(true);
				new OrderLoadTask().execute(2);
				
			}
		});
		cancelTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearTabSelection();
				cancelTab.setSelected(true);
				new OrderLoadTask().execute(3);
			}
		});
		
		
		// 动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownUnionOrderData");//下载联盟订单信息
		// Registered here and unregistered in onDestroy. Both actions do the same thing: stop the
		// spinner, select the default tab and reload all states.
		registerReceiver(refreshReceiver, intentFilter);
	}

	/** 刷新订单 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
					
				String action = intent.getAction();
				if (action
						.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder")) {
					swipeRefresh.setRefreshing(false);
					clearTabSelection();
					defaultTab.setSelected(true);
					new OrderLoadTask().execute(-1);
				} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownUnionOrderData")) {
					swipeRefresh.setRefreshing(false);
					clearTabSelection();
					defaultTab.setSelected(true);
					new OrderLoadTask().execute(-1);
				}
			
		}
	};

	@Override
	public void onLoadMore() {
		// Raises the page, then message 2 makes resultHandler call showOrders with updateType 2,
		// which widens the adapter's count by pageSize over the current orders list; with 250
		// orders, page 2 shows 200 rows.
		pageIndex++;

		Message msg = resultHandler.obtainMessage(2);

		resultHandler.sendMessage(msg);

		finishLoading();
	}

	/** 订单排序 */
	public void sortOrders(List<UnionOrder> list) {
		Collections.sort(list, new OrderComparator());
	}

	/** 时间比较 */
	public class OrderComparator implements Comparator<UnionOrder> {
		@Override
		public int compare(UnionOrder lhs, UnionOrder rhs) {
			// Newest createTime first: createTimes 50 and 80 give compare(50-order, 80-order) =
			// 30, so the 80 order sorts ahead.
			return rhs.createTime - lhs.createTime;
		}
	}

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On success, setting count to 0 hides every row, load-more is turned off and the
			// no-data view is shown. On failure, the result's message is shown as a toast.
			case 104:
				HttpResult res = (HttpResult) msg.getData().getSerializable(
						"result");
				if (res.isSuccess()) {
					titleBar.setTitle("联盟订单(" + 0+")", Color.rgb(255, 255, 255));
					orderAdapter.count=0;
					orderAdapter.notifyDataSetChanged();
					orderListView.setPullLoadEnable(false);
					noDataLayout.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(UnionOrderActivity.this, res.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case 1:
				pageIndex = 1;
				break;
			case 2:
				showOrders(pageIndex, orders, 2);
				break;
			}
		}
	};

	/** 刷新 */
	@Override
	public void onRefresh() {
		
		// Only posts sync command 18; the list is redrawn by a later OrderLoadTask, such as one
		// the broadcast receiver starts.
		XunXinBizApplication.postSyncCommand(18);
		
		finishLoading();
	}

	/** 停止刷新并更新刷新时间 */
	public void finishLoading() {
		// Ends both the pull-down refresh and the load-more footer of XListView, then stamps the
		// current time as yy-MM-dd, two spaces, then HH:mm:ss.
		orderListView.stopRefresh();
		orderListView.stopLoadMore();
		SimpleDateFormat time = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		orderListView.setRefreshTime(time.format(date));
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in initViews.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		 //将联盟订单标记为已读
        Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        intent.putExtra("newjid", "system_order_buyer3");
		 sendBroadcast(intent);
		 
		 Intent intent2 = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
		 intent2.putExtra("newjid", "system_order_seller3");
			 sendBroadcast(intent2);
	}
	/**
	 * Deselects all five tabs; callers then select one.
	 */
	public void clearTabSelection()
	{
		defaultTab.setSelected(false);
		takingTab.setSelected(false);
		deliveryTab.setSelected(false);
		successTab.setSelected(false);
		cancelTab.setSelected(false);
	}
}
