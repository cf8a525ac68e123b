/*
 * Shows the store's notices from the local NoticeDao in a swipe-refresh list, where a tap opens a
 * notice and a title-bar popup either opens the new-notice screen or switches on batch mode. In
 * batch mode, row taps, select-all and delete all work on the shared selectedIds list, and the
 * count label is redrawn when what 0 is posted to messageHandler. Deletion goes through
 * NoticeHelper.deleteNotices, whose HttpResult comes back to messageHandler as what 100. The list
 * is rebuilt from the remaining items. A BroadcastReceiver reloads the list from the database
 * through LoadNoticesTask. onCreate must create actionPopup and run initViews before initData,
 * because initData adds popup items and sets the adapter on the ListView that initViews finds.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.dao.NoticeDao;
import app.broadcast.NoticeBroadcaster;
import app.model2.Notice;
import app.net.ApiUrls;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.NoticeHelper;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.NoticeAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于管理公告
 * 
 */
public class StoreNoticeListActivity extends BaseActivity2  implements
        SwipeRefreshLayout.OnRefreshListener,OnClickListener{

	private ListView noticeListView;// 公告条目的添加Listview
	private NoticeDao noticeModel;// 公告数据库表

	private TextView selectedCountText;// 删除条目的总数目
	private TextView selectModeButton;// 全选或取消全选的按钮
	private CheckBox selectAllBox;// 删除项全选框
	private TextView deleteButton;// 删除按钮
	private TextView cancelButton;// 取消删除按钮

	/**
	 * Holds the noticeId of each selected row as a string; row taps keep entries unique with
	 * contains checks, and the list is cleared on cancel, on leaving batch mode and after a
	 * successful delete.
	 */
	public List<String> selectedIds = new ArrayList<String>();
	private RelativeLayout bottomBar;
	private List<Notice> notices;

	/**
	 * Set to the live activity in onCreate and reset to null in onDestroy.
	 */
	private static StoreNoticeListActivity instance;
	private RelativeLayout titleBar;
	private RelativeLayout selectAllRow;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout noDataLayout,loadingLayout;

	private NoticeAdapter2 noticeAdapter;
	/**
	 * what 0 redraws the "N项" count from selectedIds, and the adapter is given this handler with
	 * code 0 as well; what 100 is the delete result requested in showDeleteDialog.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			Log.v("", "");
			switch (msg.what) {
			case 0:
				Integer count = selectedIds.size();
				selectedCountText.setText(count.toString() + "项");
				break;
			case 100:
				HttpResult res = (HttpResult) msg.getData().getSerializable("result");
				List<Notice> noties = new ArrayList<Notice>();
				// Keeps every adapter item whose id is not selected and removes the cached voice
				// file of each deleted one; e.g. items 3, 5, 8 with {"5"} selected leave 3 and 8.
				if (res.isSuccess()) {
					for (int i = 0; i < noticeAdapter.items.size(); i++) {
						if (selectedIds.contains(String.valueOf(noticeAdapter.items.get(i).noticeId))) {
							deleteTempFile(noticeAdapter.items.get(i).voiceUrl);
						} else {
							noties.add(noticeAdapter.items.get(i));
						}
					}
					selectedIds.clear();
					selectAllBox.setChecked(false);
					selectedCountText.setText(selectedIds.size() + "项");
					noticeAdapter.updateItems(noties);
					notices = noties;
					noticeAdapter.notifyDataSetChanged();
					// The no-data placeholder is only shown here, never hidden, and the loading
					// overlay from showDeleteDialog is hidden on both outcomes.
					if (noties.size() == 0) {
						noDataLayout.setVisibility(View.VISIBLE);
					}
					loadingLayout.setVisibility(View.GONE);
					selectedIds.clear();
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(StoreNoticeListActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};


	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// refreshNotice and DownNoticeData both reload from the database, while
			// DownNoticeDataStart only turns the spinner on and leaves it to a later
			// LoadNoticesTask to stop it.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNotice")) {
				LoadNoticesTask loadnoticeTask = new LoadNoticesTask();
				loadnoticeTask.execute(0);
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeData")) {
				LoadNoticesTask loadnoticeTask = new LoadNoticesTask();
				loadnoticeTask.execute(0);
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeDataStart")) {
				refreshLayout.setRefreshing(true);
			}
		}
	};

	/**
	 * A missing temp file is skipped without error.
	 */
	private void deleteTempFile(final String url) {
		final File file = new File(tempFilePath(url));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Takes the text after the last "/" of the URL and adds ".temp" under ApiUrls.voiceDirectory,
	 * e.g. "x/y/a.amr" gives voiceDirectory + "a.amr.temp"; split drops trailing empty strings, so
	 * "x/y/" gives "y.temp".
	 */
	private String tempFilePath(final String url) {
		String[] temp = url.split("/");
		int size = temp.length;
		String filename = temp[size - 1];
		return ApiUrls.voiceDirectory + filename + ".temp";
	}

	private NoticeHelper noticeService;
	private NoticeBroadcaster noticeBroadcaster;


	/**
	 * The positive button shows the loading overlay and sends the current selectedIds for
	 * deletion, with the result posted to messageHandler as what 100; the negative button only
	 * dismisses the dialog.
	 */
	private void showDeleteDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "StoreNoticeListActivity",
				1);
		dialog.setMessage("确定删除公告项？\n（删除后将无法恢复）");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			public void onClick() {
				loadingLayout.setVisibility(View.VISIBLE);
				dialog.dismiss();
				noticeService.deleteNotices(selectedIds, messageHandler, 100);
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}

	public static StoreNoticeListActivity getInstance() {
		if (instance == null) {
			instance = new StoreNoticeListActivity();
		}
		return instance;
	}

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.noticelist_layout_activity);
		instance = this;
		actionPopup = new ActionPopupWindow(this,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		titleBar = (RelativeLayout) findViewById(R.id.title);
		// This local title bar hides the field of the same name, and that field holds the
		// R.id.title layout whose height adjustPopupPosition reads.
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("公告管理", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		titleBar.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adjustPopupPosition();
				actionPopup.setAnimationStyle(R.style.popupanimation);
				actionPopup.show(view);
				actionPopup.update();
			}
		});
		actionPopup.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(MenuItem item, int position) {
				// Positions follow the order in which initData adds the items: 0 is the new notice
				// and 1 is batch delete. Opening a new notice also leaves batch mode and clears
				// the selection, and any other position returns without a redraw.
				if (position==0){
					Intent intent = new Intent();
					intent.setClass(StoreNoticeListActivity.this, NewNoticeActivity.class);
					intent.putExtra("isNewNotice", 1);
					startActivity(intent);

					noticeAdapter.isChecked = false;
					bottomBar.setVisibility(View.GONE);
					selectAllBox.setChecked(false);
					selectedIds.clear();
					messageHandler.sendEmptyMessage(0);
				}else if(position==1){
					noticeAdapter.isChecked = true;
					bottomBar.setVisibility(View.VISIBLE);
				}else{
					return;
				}
				noticeAdapter.notifyDataSetChanged();
			}
		});

		initViews();
		initData();
	}

	/**
	 * The popup sits 50dp in from the side, e.g. density 1.5 gives (int)(75 + 0.5) = 75 px. It
	 * sits below the status bar, whose height is the top of the visible frame, plus the title bar.
	 */
	public void adjustPopupPosition() {
		Rect location = new Rect();
		Window w = getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(location);
		int statusBarHeight = location.top;

		float dip = 50f;
		Resources r = getResources();
		float px = r.getDisplayMetrics().density * dip;
		actionPopup.offsetX = (int) (px + 0.5f);
		actionPopup.offsetY = statusBarHeight + titleBar.getHeight();
	}

	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Pairs with the registerReceiver call in initViews.
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Reads all notices on a background thread, then picks the list, loading or no-data view from
	 * connectivity and XunXinBizApplication.noticeDataState.
	 */
	public class LoadNoticesTask extends AsyncTask<Integer, Integer, List<Notice>> {
		@Override
		protected List<Notice> doInBackground(final Integer... params) {
			return noticeModel.getAllNotices();
		}

		@Override
		protected void onPostExecute(final List<Notice> result) {
			super.onPostExecute(result);
			ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo activeNet = conn.getActiveNetworkInfo();
			// Counts as connected only when there is an active network and it reports itself
			// available.
			boolean connect = (activeNet != null) ? activeNet.isAvailable() : false;
			// Offline, the spinner stops, a non-empty result is shown, and an empty or null result
			// falls through to the no-data block.
			if (!connect) {
				refreshLayout.setRefreshing(false);
				if (result != null && result.size() != 0) {
					if (result != null && result.size() > 0) {
						loadingLayout.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.GONE);
						noticeAdapter.updateItems(result);
						notices = result;
						noticeAdapter.notifyDataSetChanged();
					}
					return;
				}
			} else {
				// 网络正常
				if(XunXinBizApplication.noticeDataState==2){
					refreshLayout.setRefreshing(false);
				}
				if ((result.size() != 0 && result != null) || (XunXinBizApplication.noticeDataState != 2)) {
					if ((result.size() != 0 && result != null) || (XunXinBizApplication.noticeDataState >= 2)) {
						if (result != null && result.size() > 0) {
							loadingLayout.setVisibility(View.GONE);
							noDataLayout.setVisibility(View.GONE);
							noticeAdapter.updateItems(result);
							notices = result;
							noticeAdapter.notifyDataSetChanged();
							refreshLayout.setRefreshing(false);
						}
						return;
					}
					// 公告还在加载中
					loadingLayout.setVisibility(View.VISIBLE);
					noDataLayout.setVisibility(View.GONE);
					return;
				}
			}

			{
				noticeAdapter.updateItems(result);
				notices = result;
				noticeAdapter.notifyDataSetChanged();
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshLayout.setRefreshing(true);
		}

	}

	/**
	 * A swipe starts no reload here, and the spinner stops only when LoadNoticesTask finishes
	 * after one of the receiver's broadcasts.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * The order of these addItem calls fixes the positions 0 and 1 handled in onCreate. The first
	 * load reads the database synchronously on the main thread.
	 */
	public void initData() {
		actionPopup.addItem(new MenuItem(this,"新增公告"));
		actionPopup.addItem(new MenuItem(this,"批量删除"));

		notices = new ArrayList<Notice>();
		noticeModel = new NoticeDao();
		notices = noticeModel.getAllNotices();
		noticeAdapter = new NoticeAdapter2(this, notices, messageHandler,
				0);
		noticeListView.setAdapter(noticeAdapter);
	}

	public void initViews() {
		// NoticeHelper reports to messageHandler, and the shared broadcaster is bound to this
		// activity's context.
		noticeService = new NoticeHelper(this, messageHandler);
		noticeBroadcaster = NoticeBroadcaster.getInstance();
		noticeBroadcaster.setContext(this);
		loadingLayout = getLoadingLayout();
		noDataLayout = (LinearLayout) findViewById(R.id.nodata_ly);
		noticeListView = (ListView) findViewById(R.id.notice_list);
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_rl);
		cancelButton = (TextView) findViewById(R.id.bottom_jujie_tv);
		cancelButton.setOnClickListener(this);
		refreshLayout=(SwipeRefreshLayout)findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);
		selectedCountText = (TextView) findViewById(R.id.bottom_num_tv);
		selectModeButton = (TextView) findViewById(R.id.bottom_tv);

		selectedCountText.setOnClickListener(this);
		selectModeButton.setOnClickListener(this);
		selectAllBox = (CheckBox) findViewById(R.id.cb_notice);

		deleteButton = (TextView) findViewById(R.id.bottom_through_tv);
		deleteButton.setOnClickListener(this);
		// These three actions must match the ones tested in refreshReceiver.
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNotice");
		refreshFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeData");
		refreshFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeDataStart");
		registerReceiver(refreshReceiver, refreshFilter);
		noticeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				CheckBox box = (CheckBox) view.findViewById(R.id.item_cb_notice);
				// In batch mode a tap flips the row's checkbox and adds or removes its id;
				// otherwise the notice is passed as a Serializable to LooknoticeActivity with
				// isPreView set to 0.
				if (noticeAdapter.isChecked) {
					if (box.isChecked()) {
						box.setChecked(false);
						if (selectedIds.contains(String.valueOf(notices.get(position).noticeId))) {
							selectedIds.remove(String.valueOf(notices.get(position).noticeId));
						}
					} else {
						box.setChecked(true);
						if (!selectedIds.contains(String.valueOf(notices.get(position).noticeId))) {
							selectedIds.add(String.valueOf(notices.get(position).noticeId));
						}
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(StoreNoticeListActivity.this, LooknoticeActivity.class);
					intent.putExtra("isPreView", 0);
					intent.putExtra("noticeBean", (Serializable) notices.get(position));
					startActivity(intent);
				}
			}
		});

		selectedCountText.setText(selectedIds.size()+"项");
		selectAllRow=(RelativeLayout)findViewById(R.id.click_rl);
		selectAllRow.setOnClickListener(this);
	}
	private ActionPopupWindow actionPopup;
	@Override
	public void onClick(View v) {
		// bottom_tv and click_rl both toggle select-all, bottom_through_tv asks before deleting,
		// and bottom_jujie_tv leaves batch mode with an empty selection.
		switch(v.getId()){
		case R.id.bottom_tv:
		case R.id.click_rl:
			toggleSelectAll();
			break;
		case R.id.bottom_through_tv:
			showDeleteDialog();
			break;
		case R.id.bottom_jujie_tv:
			noticeAdapter.isChecked = false;
			bottomBar.setVisibility(View.GONE);
			selectAllBox.setChecked(false);
			selectedIds.clear();
			messageHandler.sendEmptyMessage(0);
			noticeAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Uses selectAllBox as the toggle state. Checking it selects the id of every adapter item, so
	 * three items show "3项" through what 0, and unchecking it clears the list.
	 */
	public void toggleSelectAll() {
		if (selectAllBox.isChecked()) {
			selectAllBox.setChecked(false);
			selectedIds.clear();
		} else {
			selectAllBox.setChecked(true);
			selectedIds.clear();
			for (int i = 0; i < noticeAdapter.items.size(); i++) {
				selectedIds.add(String.valueOf(noticeAdapter.items.get(i).noticeId));
			}
		}
		noticeAdapter.notifyDataSetChanged();
		messageHandler.sendEmptyMessage(0);

	}
}
