/*
 * Keeps the device screen's rows in step with XunXinBizApplication.printConfigs, the
 * application-wide list of printer configs, and persists two print switches in StorePrefs.
 * initViews does the wiring in a fixed order. It sets up the switches, hands the shared list to
 * the adapter, registers a receiver for close and refresh broadcasts, and starts a background load
 * from PrintDeviceDao that merges stored devices into that same list. Last, it starts a handler
 * loop that repaints the connection label. The adapter, the task and the receiver all work from
 * that one list, so every path that may change it ends with notifyDataSetChanged.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.db.dao.PrintDeviceDao;
import app.model2.PrintConfig;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.PrinterListAdapter;
import com.obnovia.xunxin.biz.qqcg.printer.support.Printer;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.LabelSettingPopup;

import java.util.List;

/**
 * Lists the bound printers held in XunXinBizApplication.printConfigs, offers two print
 * switches that are never on together, and polls the label-printer connection state once a second.
 */
public class PrintManageActivity extends BaseActivity2 {
	private ListView printList;
	private LinearLayout printSwitchLayout;
	private LinearLayout laidanSwitchLayout;
	private ImageView printSwitchImage;
	private ImageView laidanSwitchImage;
	private PrinterListAdapter printAdapter;

	/**
	 * Rewritten by stateHandler on every one-second tick.
	 */
	private TextView printStateText;

	private void initViews() {
		printList = (ListView) findViewById(R.id.print_list);
		printSwitchLayout = (LinearLayout) findViewById(R.id.print_switch_ll);
		printSwitchImage = (ImageView) findViewById(R.id.print_switch_iv);
		laidanSwitchLayout = (LinearLayout) findViewById(R.id.laidan_print_switch_ll);
		laidanSwitchImage = (ImageView) findViewById(R.id.laidan_print_switch_iv);

		printAdapter = new PrinterListAdapter(PrintManageActivity.this);
		// The switches are stored as ints; only the value 1 shows the tick image, and any other
		// value shows the off image.
		if (StorePrefs.getInstance().getOrderSwitch() == 1) {
			printSwitchImage.setBackgroundResource(R.drawable.duihao);
		} else {
			printSwitchImage.setBackgroundResource(R.drawable.weidayin);
		}

		if (StorePrefs.getInstance().getLaiDanDaYinSwitch() == 1) {
			laidanSwitchImage.setBackgroundResource(R.drawable.duihao);
		} else {
			laidanSwitchImage.setBackgroundResource(R.drawable.weidayin);
		}

		// Turning this switch on also clears the laidan switch, both in prefs and in its image.
		// Turning it off touches only this switch, so both can end up off.
		printSwitchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StorePrefs.getInstance().getOrderSwitch() == 1) {
					StorePrefs.getInstance().setOrderSwitch(0);
					printSwitchImage.setBackgroundResource(R.drawable.weidayin);
				} else {
					StorePrefs.getInstance().setOrderSwitch(1);
					printSwitchImage.setBackgroundResource(R.drawable.duihao);

					StorePrefs.getInstance().setLaiDanDaYinSwitch(0);
					laidanSwitchImage.setBackgroundResource(R.drawable.weidayin);
				}
			}
		});

		// Mirror of the order switch listener: switching on here writes 0 to the order switch and
		// shows its off image.
		laidanSwitchLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (StorePrefs.getInstance().getLaiDanDaYinSwitch() == 1) {
					StorePrefs.getInstance().setLaiDanDaYinSwitch(0);
					laidanSwitchImage.setBackgroundResource(R.drawable.weidayin);
				} else {
					StorePrefs.getInstance().setLaiDanDaYinSwitch(1);
					laidanSwitchImage.setBackgroundResource(R.drawable.duihao);

					StorePrefs.getInstance().setOrderSwitch(0);
					printSwitchImage.setBackgroundResource(R.drawable.weidayin);
				}
			}
		});

		// The adapter is given the shared list once here. LoadPrintsTask, the receiver and onStart
		// only call notifyDataSetChanged afterwards and never call setPrinters again.
		printAdapter.setPrinters(XunXinBizApplication.printConfigs);
		printList.setAdapter(printAdapter);
		printAdapter.notifyDataSetChanged();
		printList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is used as an index into the shared list itself, not looked up through
				// the adapter.
				PrintConfig bean = XunXinBizApplication.printConfigs.get(position);
				selectedPrint = bean;
				Intent intent = new Intent(PrintManageActivity.this, PrintBindActivity.class);
				// The config travels as an Intent extra, so PrintConfig must be Serializable or
				// Parcelable for this overload to compile.
				intent.putExtra("print_bean", bean);
				startActivity(intent);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.closePrint");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshPrint");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(printReceiver, filter);
		// Started after setAdapter, so the notifyDataSetChanged in onPostExecute refreshes rows
		// that are already on screen.
		new LoadPrintsTask().execute();

		printStateText = (TextView) findViewById(R.id.label_print_state_tv);
		TextView labelSettingTextView = (TextView) findViewById(R.id.label_setting_tv);
		labelSettingTextView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				//弹出标签打印配置框
				new LabelSettingPopup(PrintManageActivity.this);
			}
		});

		// A zero delay posts the first check at once; handleMessage then re-posts itself every
		// second.
		stateHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("设备管理", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * closePrint shows a toast and then falls through to the refresh. refreshPrint refreshes only.
	 * Any other action returns without touching the list.
	 */
	private BroadcastReceiver printReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.closePrint")) {
				Toast.makeText(PrintManageActivity.this, "打印机关闭成功", Toast.LENGTH_SHORT).show();
			}else if(!intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshPrint")){
				return;
			}
			
			printAdapter.notifyDataSetChanged();
			
		}
	};
	private PrintConfig selectedPrint;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printmanage_fragment);
		initTitleBar();
		initViews();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(printReceiver);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Refreshes each time the screen becomes visible again, so the rows show any change made
		// to the shared list while it was hidden.
		printAdapter.notifyDataSetChanged();
	}

	/***
	 * 加载打印机
	 */
	public class LoadPrintsTask extends AsyncTask<String, Void, List<PrintConfig>> {

		/**
		 * Loads the stored devices. onPostExecute merges them into the shared list by printId. A
		 * matching entry gets type, name, state and count copied in place, or is removed when the
		 * stored printState is 0. A device with no match is added only when its printState is 1.
		 */
		@Override protected List<PrintConfig> doInBackground(String... params) {
			return PrintDeviceDao.getInstance().getDevices();
		}

		@Override protected void onPostExecute(List<PrintConfig> printConfigs) {
			super.onPostExecute(printConfigs);
			// Example: stored devices [id 3 state 0, id 7 state 1] against a shared list [id 3].
			// Entry 3 gets the copied fields and is then removed; id 7 finds no match and is
			// appended.
			for (PrintConfig bean : printConfigs) {
				boolean found = false;
				for (int i = 0; i < XunXinBizApplication.printConfigs.size(); i++) {
					PrintConfig cn = XunXinBizApplication.printConfigs.get(i);
					//更新
					if (bean.printId == cn.printId) {
						cn.printType = bean.printType;
						cn.printName = bean.printName;
						cn.printState = bean.printState;
						cn.printNum = bean.printNum;
						if (bean.printState == 0) {//取消绑定
							XunXinBizApplication.printConfigs.remove(i);
						} else {
							// cn is the object already at index i, so this set leaves the list as
							// it was apart from the field updates above.
							XunXinBizApplication.printConfigs.set(i, cn);
						}
						found = true;
					}
				}
				//加入新绑定的
				if (!found && bean.printState == 1) {
					XunXinBizApplication.printConfigs.add(bean);
				}
			}
			printAdapter.notifyDataSetChanged();
		}
	}

	private Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Returning here skips the re-post at the end, which ends the once-a-second loop once
			// the activity is finishing or destroyed.
			if (isFinishing() || isDestroyed()) return;
			if (getResources() == null) return;

			// The label reads connected only when slot 9 holds a printer whose address is
			// non-empty and which reports itself connected. A null slot or an empty address shows
			// the auto-connect state.
			if (Printer.getPrinters()[9] != null &&
				!TextUtils.isEmpty(Printer.getPrinters()[9].getAddress()) &&
				Printer.getPrinters()[9].isConnected()) {
				printStateText.setText("已连接");
				printStateText.setBackground(getResources().getDrawable(R.drawable.print_state2_bg));
			} else {
				printStateText.setText("自动连接");
				printStateText.setBackground(getResources().getDrawable(R.drawable.print_state1_bg));
			}

			// This re-post is the only thing that keeps the one-second polling going.
			stateHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
}
