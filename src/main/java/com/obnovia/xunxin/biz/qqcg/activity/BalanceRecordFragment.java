/*
 * Shows the member balance records from BalanceDao in a paged, pull-to-refresh list and opens a
 * member's balance detail on tap. The first view creation builds the widgets, registers a receiver
 * for three balance broadcasts and starts a BalanceLoadTask, which reads the records off the main
 * thread. Its onPostExecute replaces records and then, based on connectivity and
 * XunXinBizApplication.balanceDataState, shows either the no-data panel or the rows through
 * applyPageState. Paging only raises how many loaded rows the adapter exposes, 300 per page,
 * tracked in the static pageIndex. The receiver sets balanceDataState to 1 or 2 and starts new
 * loads.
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

import app.db.dao.BalanceDao;
import app.model2.BalanceRecord;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.BalanceRecordAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BalanceRecordFragment extends Fragment implements
		XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {

	private View rootView;

	private BalanceRecordAdapter adapter;

	private List<BalanceRecord> records;

	private XListView listView;

	/**
	 * Static, so the page position is shared by every instance of this fragment and survives view
	 * recreation. onLoadMore raises it by one, and onPostExecute resets it to 1 before applying a
	 * result or showing the no-data panel.
	 */
	private static int pageIndex = 1;

	private BalanceDao dataSource;

	private SwipeRefreshLayout refreshLayout;

	private LinearLayout waitingView, noDataView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in rootView and reused when the fragment's view is recreated.
		// As a result, widget setup, receiver registration and the first load run once per
		// fragment instance.
		if (rootView == null) {
			rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.balancerecord_fragment, null);
			// initViews must come first, because initData and bindItemClick use listView,
			// waitingView and the adapter it creates.
			initViews();
			initData();
			bindItemClick();
		}
		// A view can have only one parent, and the framework's addView throws
		// IllegalStateException for a view still attached elsewhere, so the kept view is detached
		// before it is returned.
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
		// Pairs with the registerReceiver call in initViews, which runs once per instance because
		// rootView is reused.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			// Detaches the kept view so the next onCreateView can hand it to a new container.
			if (parent != null) parent.removeView(rootView);
		}
	}

	/**
	 * The no-argument constructor binds it to the looper of the thread that constructs the
	 * fragment, so messages are handled after the current callback returns.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int mode = 1; // mode为1，直接更新数据。mode为2，加载更多
			switch (msg.what) {
			// Code 1 re-sorts records newest first and restarts at page 1. Code 2 keeps the
			// pageIndex already incremented by onLoadMore.
			case 1:
				sortRecords(records);
				pageIndex = 1;
				break;
			case 2:
				mode = 2;
				break;
			// Any other code returns before the adapter is touched.
			default:
				return;
			}
			applyPageState(pageIndex, records, mode);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Exposes only the first pIndex*300 rows through adapter.count and enables pull-to-load only
	 * while rows remain. Example: with 450 records, page 1 gives 300 < 450, so count is 300 and
	 * loading more is on. On page 2, 600 >= 450, so count becomes 450 and loading is off. Only
	 * mode 1 hands the list to the adapter; mode 2 changes the count alone.
	 */
	private void applyPageState(int pIndex, List<BalanceRecord> temps, int mode) {
		if (mode == 1) { // 新加数据
			adapter.setData(temps);
			if (pIndex * 300 >= temps.size()) {
				adapter.count = temps.size();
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
		adapter.count = pIndex * 300;
		listView.setPullLoadEnable(true);
	}

	/**
	 * 初始化界面数据
	 */
	private void initData() {
		dataSource = new BalanceDao();
		// The waiting panel stays up until a load either shows rows or shows the no-data panel.
		waitingView.setVisibility(View.VISIBLE);
		// The argument is not read by doInBackground.
		new BalanceLoadTask().execute(0);
		XunXinBizApplication.postSyncCommand(17);
		listView.setAdapter(adapter);
	}

	/**
	 * 给主视图的ListView绑定事件
	 */
	private void bindItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						MemberBalanceDetailActivity.class);
				// The list position is one ahead of the records index, so row 1 opens records[0].
				// The record comes from whatever list the last load assigned.
				intent.putExtra("mid",
						records.get(position - 1).memberId);
				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * 初始化主页面的组件
	 */
	private void initViews() {
		// Gives the handler and click listener a list before the first load completes.
		records = new ArrayList<BalanceRecord>();
		adapter = new BalanceRecordAdapter(getActivity());

		listView = (XListView) rootView.findViewById(R.id.BalanceRecord_list);
		listView.setXListViewListener(this);

		noDataView = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red,
				R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);

		waitingView = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceData");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceDataStart");
		// The receiver is registered here and unregistered in onDestroy. Between those calls it
		// drives this fragment's views.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onLoadMore() {
		// pageIndex is raised now, but the adapter count changes only when the queued message 2 is
		// handled, after onLoadComplete has already stopped the footer.
		pageIndex = pageIndex + 1;
		Message message = handler.obtainMessage(2);
		handler.sendMessage(message);
		onLoadComplete();
	}

	/**
	 * 会员余额排序
	 */
	public void sortRecords(List<BalanceRecord> temps) {
		Collections.sort(temps, new BalanceDateComparator());
	}

	/**
	 * 按createTime降序排列
	 * 
	 */
	public class BalanceDateComparator implements Comparator<BalanceRecord> {

		public int compare(BalanceRecord lhs, BalanceRecord rhs) {
			// The result is positive when rhs is newer, so larger createTime values sort first.
			// For example, lhs 100 and rhs 250 give 150, placing lhs after rhs.
			return rhs.createTime - lhs.createTime;
		}
	}

	/**
	 * 停止刷新和加载，并显示刷新时间
	 */
	public void onLoadComplete() {
		// Stops both XListView animations; the SwipeRefreshLayout spinner is separate and not
		// touched here.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		listView.setRefreshTime(sdf.format(date));
	}

	/**
	 * 下拉刷新：发送同步命令
	 */
	@Override
	public void onRefresh() {
		// Posts sync commands 17 and 6 and stops the XListView header, but starts no database load
		// itself. The swipe spinner started by the gesture stays on until a load's onPostExecute
		// turns it off.
		XunXinBizApplication.postSyncCommand(17);
		XunXinBizApplication.postSyncCommand(6);
		onLoadComplete();
	}

	/**
	 * 1.判断页面是否可见.
	 * 2.有网络数据，没有:无网络显示缓存数据，本地数据为空显示无web数据。
	 * 3.有缓存数据return，页面处理。 
	 * 4.无缓存数据，判断数据库操作俩次。
	 */

	public class BalanceLoadTask extends
			AsyncTask<Integer, Integer, List<BalanceRecord>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 // onPostExecute turns this off except when the device is online, the result is empty
			 // and balanceDataState is not 2.
			 refreshLayout.setRefreshing(true);
		}

		@Override
		protected List<BalanceRecord> doInBackground(Integer... params) {

			// The records field, which the click and message handlers read, is replaced on the
			// main thread in onPostExecute, so both follow the latest load.
			return dataSource.getAllBalances();
		}

		@Override
		protected void onPostExecute(List<BalanceRecord> result) {
			super.onPostExecute(result);
			// Assigned even when the fragment is no longer added; only the view updates below are
			// skipped then.
			records = result;
			if (!BalanceRecordFragment.this.isAdded())
				return;
			ConnectivityManager conn = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = conn.getActiveNetworkInfo();
			// Offline, balanceDataState is ignored: the cached rows are shown, or the no-data
			// panel if there are none.
			if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
				refreshLayout.setRefreshing(false);
				if (result == null || result.size() == 0) {
					pageIndex = 1;
					adapter.count = 0;
					adapter.setData(result);
					adapter.notifyDataSetChanged();
					waitingView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				} else {
					if (result != null && result.size() > 0) {
						waitingView.setVisibility(View.GONE);
						noDataView.setVisibility(View.GONE);
						// 重置页码为1
						pageIndex = 1;
						applyPageState(pageIndex, result, 1);
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				// Online, the outcome follows the state set by the receiver. A non-empty result
				// shows the rows and stops the spinner. An empty result with state 2 shows the
				// no-data panel. An empty result with any other state only hides the no-data
				// panel, leaving the waiting panel and spinner up.
				if (XunXinBizApplication.balanceDataState == 2)
					 refreshLayout.setRefreshing(false);
				if ((result.size() != 0 && result != null)
						|| XunXinBizApplication.balanceDataState != 2) {
					if ((result.size() != 0 && result != null)
							|| XunXinBizApplication.balanceDataState >= 2) {
						if (result != null && result.size() > 0) {
							waitingView.setVisibility(View.GONE);
							noDataView.setVisibility(View.GONE);
							// 重置页码为1
							pageIndex = 1;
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
					adapter.setData(result);
					adapter.notifyDataSetChanged();
					waitingView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// operation_balance only reloads from the database and leaves balanceDataState as it
			// is.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance")) {
				new BalanceLoadTask().execute(0);
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceData")) {
				// State 2 is set before the load so that its onPostExecute treats an empty result
				// as final.
				XunXinBizApplication.balanceDataState = 2;
				new BalanceLoadTask().execute(0);
			}  else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceDataStart")) {
				// Marks a download as running; no load starts until the finishing broadcast
				// arrives.
				XunXinBizApplication.balanceDataState = 1;
				refreshLayout.setRefreshing(true);
			}
		}
	};
}
