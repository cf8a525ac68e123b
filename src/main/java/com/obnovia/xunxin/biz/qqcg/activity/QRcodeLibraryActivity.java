/*
 * Shows the QR codes the user has received, with counts of received, unused and not-yet-received
 * codes, and opens the goods detail screen for codes that are bound to goods. onCreate registers a
 * refresh broadcast receiver and asks CodeHttpInterface to load the code library. The result comes
 * back to ResultHandler as message 0, which looks up each code's goods through GoodsDao, refills
 * the shared goods list and rebuilds the adapter. onResume reloads on every return except the one
 * right after creation. The refresh broadcast replaces the list with GoodsDao.getInactiveGoods().
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;
import app.net.CodeHttpInterface;
import app.net.result.HttpResult;
import app.db.dao.GoodsDao;
import app.broadcast.StorePrefs;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.QrCodeListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码库
 */
public class QRcodeLibraryActivity extends BaseActivity2 {

	private Context context;
	private List<Goods2> goods = new ArrayList<Goods2>();
	private QrCodeListAdapter adapter;
	private ListView listView;
	/**
	 * Passed to each CodeHttpInterface together with code 0, which is the only message code
	 * ResultHandler acts on.
	 */
	private ResultHandler handler = new ResultHandler(QRcodeLibraryActivity.this);
	private TextView receiveNum,noUseNum,noReceiveNum;
	private View loadingLayout;
	/**
	 * Set at the end of onCreate so that the onResume right after creation skips a second load.
	 * onResume clears it again.
	 */
	private boolean firstLoad = false;
	private IntentFilter filter;
	
	/**
	 * Holds the activity only through a weak reference, so a pending message doesn't keep a
	 * destroyed activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class ResultHandler extends Handler {

		WeakReference<QRcodeLibraryActivity> activityRef;

		ResultHandler(QRcodeLibraryActivity activity) {
			activityRef = new WeakReference<QRcodeLibraryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			QRcodeLibraryActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// The loading overlay is hidden before the result is checked, so it disappears on
			// failure as well as on success.
			if (msg.what == 0) {
				activity.loadingLayout.setVisibility(View.GONE);
				Bundle data = msg.getData();
				HttpResult result = (HttpResult) data.getSerializable("result");

				if (result.isSuccess()) {

					JSONObject jsons;
					try {
						jsons = result.getJson();

						JSONObject datas = jsons.getJSONObject("datas");
						// A missing or null citems and an empty citems array end the same way: the
						// list and all three counters are reset and the same toast is shown.
						if (!datas.isNull("citems")) {
							JSONArray citems = datas.getJSONArray("citems");

							// 有二维码
							if (citems.length() > 0) {

								// The list is rebuilt from scratch on each load, so the reloads
								// from onResume don't add duplicate entries.
								activity.goods.clear();
								int noUseNum = 0;
								for (int i = 0; i < citems.length(); i++) {

									JSONObject citem = citems.getJSONObject(i);
									String codeStr = citem.getString("qr_code");
									int result_time = citem.getInt("create_time");
									// 通过二维码查商品
									Goods2 g = GoodsDao.getInstance().getGoodsByCode(codeStr);
									// goodsFlag 1 marks a code with no bound goods. It counts as
									// unused, the code string is stored on that goods, and the
									// item click listener refuses to open it.
									if (g.goodsFlag == 1) {
										noUseNum++;
										g.goodsQrcode = codeStr;
									}
									// The server's create_time overrides the add time for every
									// entry, whether or not the code is bound to goods.
									g.goodsAddTime = result_time;
									activity.goods.add(g);

								}
								
								activity.receiveNum.setText("已领取：" + activity.goods.size());
								activity.noUseNum.setText("未使用：" + noUseNum);
								
								// 总数 - 已领取数量
								int unReceive = StorePrefs.getInstance().getGoodsCodeTotal() - activity.goods.size();
								
								// The not-received count is the stored total minus the received
								// count, floored at 0. For example, a total of 10 with 7 received
								// shows 3, and a total of 10 with 12 received shows 0.
								activity.noReceiveNum.setText("未领取：" + (unReceive < 0 ? 0 : unReceive));

								// Each successful load that returns codes creates a new adapter
								// and sets it on the list, instead of notifying the existing
								// adapter.
								activity.adapter = new QrCodeListAdapter(activity.context);
								activity.adapter.setItems(activity.goods);
								activity.listView.setAdapter(activity.adapter);
							} else {

								activity.goods.clear();
								// The adapter exists only after a load that returned codes, so it
								// is refreshed only when present.
								if (activity.adapter != null) {
									activity.adapter.setItems(activity.goods);
									activity.adapter.notifyDataSetChanged();
								}
								activity.receiveNum.setText("已领取：0");
								activity.noUseNum.setText("未使用：0");
								activity.noReceiveNum.setText("未领取："+StorePrefs.getInstance().getGoodsCodeTotal());
								Toast.makeText(activity.context, "您没有领取任何二维码", Toast.LENGTH_SHORT).show();
							}
						} else {

							activity.goods.clear();
							if (activity.adapter != null) {
								activity.adapter.setItems(activity.goods);
								activity.adapter.notifyDataSetChanged();
							}
							activity.receiveNum.setText("已领取：0");
							activity.noUseNum.setText("未使用：0");
							activity.noReceiveNum.setText("未领取："+StorePrefs.getInstance().getGoodsCodeTotal());

							Toast.makeText(activity.context, "您没有领取任何二维码", Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						// A parse error leaves the list and the counters as they were.
						Toast.makeText(activity.context, "数据解析有误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				} else {
					// On a failed request the current list is kept and the server message is
					// appended to the toast.
					Toast.makeText(activity.context, "加载二维码失败" + result.message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_library_activity);

		listView = (ListView) findViewById(R.id.list_view);

		context = this;

		filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
		QRcodeLibraryActivity.this.registerReceiver(refreshReceiver, filter);
		
		loadingLayout = findViewById(R.id.loading_layout);
		TitleBar2 actionBar = getTitleBar();
		actionBar.setTitle("二维码库", Color.rgb(0xFF, 0xFF, 0xFF));
		actionBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setRightButton("领取",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(context, CaptureActivity.class);
				intent.putExtra("type", "receive_qrcode");
				startActivity(intent);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Click positions index straight into goods, the same list the adapter shows.
				// Codes with goodsFlag 1 (no bound goods) can't open the detail screen.
				if (goods.get(position).goodsFlag == 1) {

					Toast.makeText(context, "未绑定商品", Toast.LENGTH_SHORT).show();
					return;
				}

				Bundle bundle = new Bundle();
				// The whole goods object travels to the detail screen as a Serializable extra
				// under the key goodsBean.
				bundle.putSerializable("goodsBean", (Serializable) goods.get(position));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(context, GoodsDetailActivity.class);

				context.startActivity(intent);
			}
		});

		receiveNum = (TextView) findViewById(R.id.receive_num);
		noUseNum = (TextView) findViewById(R.id.no_use_num);
		noReceiveNum = (TextView) findViewById(R.id.no_receive_num);
		
		// The overlay stays visible until ResultHandler receives message 0.
		loadingLayout.setVisibility(View.VISIBLE);
		CodeHttpInterface codeInterface = new CodeHttpInterface(context, handler, 0);
		codeInterface.loadCodeLibrary();
		
		firstLoad = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate. context refers to this activity.
		context.unregisterReceiver(refreshReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (firstLoad) {
			firstLoad = false;
		} else {
			// The overlay is shown only when nothing is listed yet. When entries already exist,
			// the reload runs behind the current list and replaces it when the result arrives.
			if (null == this.goods || this.goods.size() <= 0) {
				loadingLayout.setVisibility(View.VISIBLE);
			}
			CodeHttpInterface codeInterface = new CodeHttpInterface(context, handler, 0);
			codeInterface.loadCodeLibrary();
		}
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf")) {
				
				loadingLayout.setVisibility(View.VISIBLE);
				// Replaces the goods list with GoodsDao's inactive goods and rebinds the existing
				// adapter, without a server request.
				goods = GoodsDao.getInstance().getInactiveGoods();
				adapter.setItems(goods);
				adapter.notifyDataSetChanged();
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(QRcodeLibraryActivity.this.context, "编辑商品成功!",Toast.LENGTH_SHORT).show();
			}
		}
	};
	
}
