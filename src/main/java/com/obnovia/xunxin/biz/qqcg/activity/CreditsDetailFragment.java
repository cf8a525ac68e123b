/*
 * Lists the stored credit records from CreditDao in a paged, pull-to-refresh list; tapping a row
 * opens that member's credit detail with the member id and name. The first view creation builds
 * the widgets, registers a receiver for three credit broadcasts, posts sync command 2, requests
 * store details for the StorePrefs store id and starts a CreditsLoadTask. Its onPostExecute
 * replaces records and, based on connectivity and XunXinBizApplication.creditsDataState, shows
 * either the no-data panel or rows through applyPageState, 300 per page. The page number lives in
 * the static pageIndex. The receiver moves creditsDataState to 1 or 2 and starts new loads.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.broadcast.StorePrefs;
import app.db.dao.CreditDao;
import app.model2.CreditsRecord;
import app.net.StoreHttpInterface;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.CreditsAdapter3;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CreditsDetailFragment extends Fragment implements
		XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {

	private View rootView;

	private CreditsAdapter3 adapter;

	private List<CreditsRecord> records;

	private XListView listView;

	/**
	 * Static, so it is shared by every instance of this fragment. onLoadMore raises it, and
	 * onPostExecute resets it to 1 before applying a result or showing the no-data panel.
	 */
	private static int pageIndex = 1;

	private CreditDao dataSource;
 

	private SwipeRefreshLayout refreshLayout;

	private LinearLayout waitingView, noDataView;

    
 


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is reused when the fragment's view is recreated, so setup, receiver
		// registration, sync, the store request and the first load run once per instance.
		if (rootView == null) {
			rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.creditsmanage_creditsdetail_fragment, null);
			// initViews must run before initData and bindItemClick, which use the widgets and
			// adapter it creates.
			initViews();
			initData();
			bindItemClick();
		}
		// A view can have only one parent; returning one still attached elsewhere would make the
		// container's addView throw IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the single registerReceiver call in initViews.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			// the fragment library may have taken the view out of the pager already
			if (parent != null) parent.removeView(rootView);
		}
	}

	/**
	 * Handler的消息：1表示数据库加载是初始化加载，mode=1，2表示加载更多
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int mode = 1;
			// Code 1 sorts records newest first and restarts at page 1. Code 2, posted by
			// onLoadMore, keeps the incremented pageIndex. Any other code returns before the
			// adapter is touched.
			switch (msg.what) {
			case 1:
				sortRecords(records);
				pageIndex = 1;
				break;
			case 2:
				mode = 2;
				break;
			default:
				return;
			}
			applyPageState(pageIndex, records, mode);
			adapter.notifyDataSetChanged();
		}
	};

    /**
     * 根据页码设置显示条数
     */
	private void applyPageState(int pIndex, List<CreditsRecord> temps, int mode) {
		// Example: with 700 records, page 1 gives 300 < 700, so 300 rows are shown with pull-load
		// on. Page 2 gives 600 rows. On page 3, 900 >= 700, so count becomes 700 and pull-load
		// turns off. Only mode 1 passes the list to the adapter.
		if (mode == 1) {
            //如果是初次加载
			adapter.setCredits(temps);
            //如果页数乘每页条数不小于数据条数
			if (pIndex * 300 >= temps.size()) {
                //显示全部数据
				adapter.count = temps.size();
                //不支持翻页
				listView.setPullLoadEnable(false);
				return;
			}
		} else {
			if (pIndex * 300 >= temps.size()) {
				adapter.count = temps.size();
				listView.setPullLoadEnable(false);
				return;
			}
		}
        //重新显示新一页的数据
		adapter.count = pIndex * 300;
		listView.setPullLoadEnable(true);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
        //实例化积分管理数据库操作实例
		dataSource = new CreditDao();
        //如果积分数据状态为在同步数据
		if (XunXinBizApplication.creditsDataState == 1) {
            //刷新控件设置为刷新状态
			refreshLayout.setRefreshing(true);
		}
        //显示正在加载的控件
		waitingView.setVisibility(View.VISIBLE);
        //异步加载数据库，用一个线程去同步加载数据库信息
        new CreditsLoadTask().execute(new Integer[] {0});
        //发送同步命令
		XunXinBizApplication
				.postSyncCommand(2);
        //获取该店铺id号
		int sid = StorePrefs.getInstance().getStoreId();
        //根据店铺id获取店铺的其它信息
        new StoreHttpInterface(getActivity(), null, 0).requestStore(sid);
        //绑定积分消费信息适配器
		listView.setAdapter(adapter);
	}

    /**
     * 给主页面ListView绑定点击事件
     */
	private void bindItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is one ahead of the records index, so row 1 opens records[0].
				// Both extras are read from that same record.
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						MemberCreditsDetailActivity.class);
                //传递选中会员的id
				intent.putExtra("mid", records.get(position - 1).memberId);
                //传递选中会员的名字
				intent.putExtra("mname", records.get(position - 1).memberName);
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化页面的组件
	 */
	private void initViews() {
		// Gives the handler and click listener a list before the first load completes.
		records = new ArrayList<CreditsRecord>();
		adapter = new CreditsAdapter3(getActivity());

		listView = (XListView) rootView.findViewById(R.id.CreditsDital_list);
		listView.setXListViewListener(this);

		noDataView = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red,
				R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);

		waitingView = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsData");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsDataStart");
		// The receiver is registered here and unregistered in onDestroy; between those calls it
		// updates this fragment's views.
		getActivity().registerReceiver(receiver, filter);
	}

    /**
     * 加载更多数据处理
     */
	@Override
	public void onLoadMore() {
        //加载更多，页数加1，然后通知UI主线程更新
		pageIndex = pageIndex + 1;
		// The adapter count changes only when this queued message is handled, after onLoadComplete
		// below has already stopped the footer.
		Message message = handler.obtainMessage(2);
		handler.sendMessage(message);
        //刷新页面
		onLoadComplete();
	}

    /**
     * 对list源数据集合进行排序
     */
	public void sortRecords(List<CreditsRecord> temps) {
		// Sorts in place, so the same list object the adapter holds is reordered.
		Collections.sort(temps, new CreditsDateComparator());
	}

    /**
     * 积分消费根据时间大小进行排序
     */
	public class CreditsDateComparator implements Comparator<CreditsRecord> {

		public int compare(CreditsRecord lhs, CreditsRecord rhs) {
			// The result is positive when rhs is newer, so larger createTime values come first.
			// For example, lhs 100 and rhs 250 give 150, which puts lhs after rhs.
			return rhs.createTime - lhs.createTime;
		}
	}

    /**
     * 刷新页面，同时获取当前的时间戳，显示上次刷新的时间
     */
	public void onLoadComplete() {
		// Stops both XListView animations; the SwipeRefreshLayout spinner is separate and stays as
		// it is.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		listView.setRefreshTime(sdf.format(date));
	}

	/**
	 * 下拉刷新：发送同步命令并请求店铺信息
	 */
	@Override
	public void onRefresh() {
		// Posts sync commands 2 and 6 and repeats the store request from initData, but starts no
		// database load. The gesture's spinner stays on until a load's onPostExecute turns it off.
		XunXinBizApplication
				.postSyncCommand(2);
		XunXinBizApplication
				.postSyncCommand(6);
		int sid = StorePrefs.getInstance().getStoreId();
        new StoreHttpInterface(getActivity(), null, 0).requestStore(sid);
        //结束刷新状态并显示刷新时间
		onLoadComplete();
	}

	/**
	 * 1.判断页面是否可见. 2.有网络数据，没有:无网络显示缓存数据，本地数据为空显示无web数据。 3.有缓存数据return，页面处理。
	 * 4.无缓存数据，判断数据库操作俩次。
	 */

    /**
     * 异步加载历史积分记录数据用的子线程
     */
	public class CreditsLoadTask extends
			AsyncTask<Integer, Integer, List<CreditsRecord>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPostExecute turns this off except when the device is online, the result is empty
			// and creditsDataState is not 2.
			refreshLayout.setRefreshing(true);
		}

		/**
		 * 从数据库中加载数据
		 */
		@Override
		protected List<CreditsRecord> doInBackground(Integer... params) {
			// Runs off the main thread; the returned list becomes records in onPostExecute.
			return dataSource.getAllCredits();
		}

		/**
		 * 数据库加载完成之后
		 */
		@Override
		protected void onPostExecute(List<CreditsRecord> result) {
			super.onPostExecute(result);
			// Assigned even when the fragment is detached; only the view updates below are skipped
			// then.
			records = result;
			if (!CreditsDetailFragment.this.isAdded())
				return;
            //链接管理器 获取 状态连接服务 服务赋给conn
			ConnectivityManager conn = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
            //获取网络状态信息
			NetworkInfo netWorkInfo = conn.getActiveNetworkInfo();
            //如果网络状态信息为null或者网络状态信息无法提供
			if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
                //设置刷新控件停止刷新
				refreshLayout.setRefreshing(false);
                //如果历史积分数据结果为null或者历史积分数据结果的大小为0
				if (result == null || result.size() == 0) {
                    //重置当前页数为1
					pageIndex = 1;
                    //显示的数据总条数设置为0
					adapter.count = 0;
                    //适配器中的积分消费记录设置为空
					adapter.setCredits(result);
                    //刷新适配器
					adapter.notifyDataSetChanged();
                    //设置加载控件为不可见
					waitingView.setVisibility(View.GONE);
                    //设置没有数据提示控件为可见
					noDataView.setVisibility(View.VISIBLE);
				} else {
                    //如果历史积分记录的结果不为空，且结果list的大小大于0
					if (result != null && result.size() > 0) {
                        //设置加载控件为不可见
						waitingView.setVisibility(View.GONE);
                        //设置没有数据提示控件为不可见
						noDataView.setVisibility(View.GONE);
                        //把显示的页数设置为1
						pageIndex = 1;
                        //刷新显示数据
						applyPageState(pageIndex, result, 1);
                        //刷新适配器
						adapter.notifyDataSetChanged();
					}
				}
			} else {
                /**
				 * 联网时，积分数据下载完成则停止刷新
				 */
				if (XunXinBizApplication.creditsDataState == 2)
					refreshLayout.setRefreshing(false);
				// Online, a non-empty result shows the rows and stops the spinner. An empty result
				// with state 2, meaning the download has finished, falls to the last else and
				// shows the no-data panel.
				if ((result.size() != 0 && result != null)
						|| XunXinBizApplication.creditsDataState != 2) {
					// Reached with an empty result only when creditsDataState is not 2. State 1
					// then goes to the else branch, which only hides the no-data panel, leaving
					// the waiting panel and spinner for the finishing broadcast.
					if ((result.size() != 0 && result != null)
							|| XunXinBizApplication.creditsDataState >= 2) {
						if (result != null && result.size() > 0) {
							waitingView.setVisibility(View.GONE);
							noDataView.setVisibility(View.GONE);
	                        //页码设置为初始页
							pageIndex = 1;
	                        //根据页码重新设置显示条目
							applyPageState(pageIndex, result, 1);
							adapter.notifyDataSetChanged();
							refreshLayout.setRefreshing(false);
						}
					} else {
						noDataView.setVisibility(View.GONE);
					}
				} else {
					pageIndex = 1;
					adapter.count = 0;
					adapter.setCredits(result);
					adapter.notifyDataSetChanged();
					waitingView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	/**
	 * 接收广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only reloads from the database. The action text must match the one registered in
			// initViews exactly.
			if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")) {
				new CreditsLoadTask().execute(new Integer[] {0});
			} else if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsData")) {
				// State 2 is set before the load so that its onPostExecute treats an empty result
				// as final.
				XunXinBizApplication.creditsDataState = 2;
				new CreditsLoadTask().execute(new Integer[] {0});
			} else if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsDataStart")) {
				// Marks a download as running; no load starts until the finishing broadcast
				// arrives.
				XunXinBizApplication.creditsDataState = 1;
				refreshLayout.setRefreshing(true);
			}
		}
	};

}
