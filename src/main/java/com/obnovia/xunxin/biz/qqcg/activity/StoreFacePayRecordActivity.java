/*
 * Shows the store's face-pay records in a list, with a detail dialog for each record. onCreate
 * binds the views, then loadData starts LoadRecordsTask to read the locally stored records in the
 * background. At the same time it calls FacePayHttp.syncFacePay with the version string stored
 * under "facepay". The HTTP result comes back through resultHandler, which rereads the local store
 * and refreshes the adapter and the empty label. The records field is shared by both refresh paths
 * and the click listener, so a tapped position indexes whichever list was installed last.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.FacePayDao;
import app.db.dao.VersionDao;
import app.model2.Coupon;
import app.model2.PayRecord;
import app.net.FacePayHttp;
import app.net.result.HttpResult;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PayRecordAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFacePayRecordActivity extends BaseActivity2 {

	private PayRecordAdapter adapter;
	private ListView recordList;
	/**
	 * Replaced, never edited in place, by LoadRecordsTask and by the handler, so the click
	 * listener always reads the list most recently given to the adapter.
	 */
	private List<PayRecord> records;
	private TextView emptyView;
	View loadingView;

	private FacePayDao recordStore;
	/**
	 * Handles the callback from the FacePayHttp created in loadData; the HttpResult travels in the
	 * message bundle under the key "result".
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			// The loading view is hidden for every message, success or failure, so a failed sync
			// still removes the spinner.
			loadingView.setVisibility(View.GONE);
			// 100 is the code passed to the FacePayHttp constructor in loadData, so only that
			// request's reply is handled here.
			if (msg.what == 100) {
				if (result.isSuccess()) {
					records.clear();
					// After a successful sync the list is reread from FacePayDao rather than taken
					// from the result, so the screen shows what is now stored locally.
					records = recordStore.getAllFacePays();
					// count is set alongside setData, matching the order used in LoadRecordsTask.
					adapter.count = records.size();
					adapter.setData(records);
					adapter.notifyDataSetChanged();
					// The empty label is set only after a sync reply; the background load alone
					// never shows it.
					if (records == null || records.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else
					Toast.makeText(StoreFacePayRecordActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		}
	};

	/**
	 * Builds a dialog from the facepay_dialog layout and fills each field from one record; amounts
	 * are formatted to two decimals, e.g. 12.5 becomes "12.50".
	 */
	private void showPayDialog(PayRecord info) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View quoteSetView = inflater.inflate(R.layout.facepay_dialog, null);
		Context context = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		AlertDialog dialog = new AlertDialog.Builder(context).setView(quoteSetView).show();
		TextView membername_tv = (TextView) quoteSetView.findViewById(R.id.membername_tv);
		TextView paymoney_tv = (TextView) quoteSetView.findViewById(R.id.paymoney_tv);
		TextView allmoney_tv = (TextView) quoteSetView.findViewById(R.id.allmoney_tv);
		TextView discount_tv = (TextView) quoteSetView.findViewById(R.id.discount_tv);
		TextView coupons_tv = (TextView) quoteSetView.findViewById(R.id.coupons_tv);
		TextView createtime_tv = (TextView) quoteSetView.findViewById(R.id.createtime_tv);
		TextView facepayid_tv = (TextView) quoteSetView.findViewById(R.id.facepayid_tv);
		TextView payname_tv = (TextView) quoteSetView.findViewById(R.id.payname_tv);
		TextView ps_tv = (TextView) quoteSetView.findViewById(R.id.ps_tv);
		// An empty remark falls back to a fixed placeholder text.
		ps_tv.setText(TextUtils.isEmpty(info.remark) ? "未备注" : info.remark);
		membername_tv.setText(info.memberName);
		DecimalFormat df = new DecimalFormat("0.00");
		paymoney_tv.setText(String.valueOf(df.format(info.payMoney)));
		allmoney_tv.setText(String.valueOf(df.format(info.allMoney)));
		// A discount of exactly 1 means full price; any other value is shown times ten with the
		// discount suffix, e.g. 0.85 becomes "8.50折".
		if (info.discount == 1) // 未打折
			discount_tv.setText("未打折");
		else
			discount_tv.setText(String.valueOf(df.format(info.discount * 10)) + "折");
		if (TextUtils.isEmpty(info.couponsInfo))
			coupons_tv.setText("暂未使用优惠券");
		else {
			try {
				// couponsInfo holds a single JSON object; if parsing fails the coupon text keeps
				// the layout's default.
				JSONObject obj = new JSONObject(info.couponsInfo);
				Coupon coupon = new Coupon(obj);
				// A positive limitMoney selects the threshold format, e.g. limitMoney 100 and
				// money 10 give "满100减10优惠券"; otherwise the coupon's own name is shown.
				if (coupon.limitMoney > 0)
					coupons_tv.setText("满" + coupon.limitMoney + "减" + coupon.money + "优惠券");
				else
					coupons_tv.setText(coupon.couponName);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		payname_tv.setText(info.payName);
		createtime_tv.setText(DateUtil.formatSecondsTime(info.createTime, "yyyy年MM月dd日 HH:mm"));
		facepayid_tv.setText(String.valueOf(info.id));
	}

	/**
	 * Wires up the list and starts both the local load and the network sync; recordList and
	 * adapter must already exist from initViews.
	 */
	private void loadData() {
		// Assigned before the task starts because doInBackground and the handler both read
		// recordStore.
		recordStore = new FacePayDao();
		new LoadRecordsTask().execute(0);
		recordList.setAdapter(adapter);
		// position is used directly as an index into records, so it relies on records and the
		// adapter holding the same list.
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PayRecord info = records.get(position);
				showPayDialog(info);
			}
		});
		String gmt = VersionDao.getInstance().findVersion("facepay");
		FacePayHttp http = new FacePayHttp(this, resultHandler, 100);
		http.syncFacePay(gmt);

	}

	private void initPlaceholder() {

	}

	private void initViews() {
		records = new ArrayList<PayRecord>();
		emptyView = (TextView) findViewById(R.id.nodata_tv);
		adapter = new PayRecordAdapter(this);
		recordList = (ListView) findViewById(R.id.BalanceDital_list);
		// Stays visible until resultHandler receives the sync reply.
		loadingView = (View) findViewById(R.id.xunxin_waiting);
		loadingView.setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.storefacepay_detail_activity);
		TitleBar2 titlebar = getTitleBar();
		titlebar.setTitle("直接支付记录", Color.rgb(255, 255, 255));
		titlebar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run before loadData, which uses recordList, adapter and loadingView.
		initViews();
		loadData();
		initPlaceholder();
	}

	/**
	 * Reads all stored records off the main thread and then stores them in records on the main
	 * thread, so item clicks index the same list the adapter displays.
	 */
	public class LoadRecordsTask extends AsyncTask<Integer, Integer, List<PayRecord>> {

		@Override
		protected List<PayRecord> doInBackground(Integer... params) {
			return recordStore.getAllFacePays();
		}

		@Override
		protected void onPostExecute(List<PayRecord> result) {
			super.onPostExecute(result);
			// Runs on the main thread, so replacing records here cannot race the click listener.
			records = result;
			adapter.count = result.size();
			adapter.setData(result);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in initViews.
		unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
