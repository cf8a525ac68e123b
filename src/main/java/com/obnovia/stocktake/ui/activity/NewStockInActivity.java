/*
 * Builds a stock-in order on an Android screen and posts it to the ERP backend. Goods can be added
 * by camera scan, by scanner broadcasts, by a goods-detail link or goods id passed at launch, or
 * through a selection screen. Every lookup goes through handleScanCode, which sends
 * queryGoodsSpecByCode tagged with requestTime. resultHandler turns the reply into StocktakeItem
 * entries, picks a unit by the scanned code, and then either opens GoodsStockInPopup for a single
 * hit or hands several hits to GoodsSelectActivity, whose choice onResume picks up from
 * searchResults. The static selectedGoods list holds the order lines, refreshGoodsList merges
 * duplicates when configured and redraws rows and totals, and a successful submission clears the
 * list and closes the screen.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsStockInPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewStockInActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes passed to ErpApi and read back as msg.what in resultHandler, telling a goods
	 * lookup reply apart from an order submission reply.
	 */
	private static final int RC_SCAN_GOODS = 0;
	private static final int RC_SUBMIT_STOCK_IN = 1;

	/**
	 * Static, so the chosen order lines outlive this activity instance and are seen by the next
	 * one. A successful submission sets it to null, and onResume then creates a fresh empty list.
	 * New lines are always inserted at index 0.
	 */
	private static List<StocktakeItem> selectedGoods = new ArrayList<StocktakeItem>();

	/**
	 * Goods parsed from the latest lookup reply that still wait for a choice. A single hit is
	 * consumed at once in resultHandler; several hits are kept for GoodsSelectActivity and read
	 * back in onResume, which takes the first checked item and clears the list.
	 */
	private List<StocktakeItem> searchResults = new ArrayList<StocktakeItem>();

	private Button okButton;
	private RelativeLayout backView;
	private RelativeLayout scanView;
	private TextView sureView;
	private TextView dateView;
	private TextView warehouseView;
	private TextView selectedCountView;
	private TextView totalPriceView;
	private TextView supplierView;
	private TextView orderTypeView;
	private LinearLayout goodsListLayout;
	private LinearLayout tipLayout;
	private EditText remarkEdit;

	/**
	 * Order time in whole seconds since the epoch; it also seeds the date picker so the picker
	 * opens at the last picked time.
	 */
	private int orderDateSeconds;

	private DecimalFormat priceFormat;

	/**
	 * True only between onResume and onPause. Both scanner receivers drop broadcasts while it is
	 * false, so scans made while another screen is in front start no lookup here.
	 */
	private boolean resumed;
	private boolean submitting;
	/**
	 * Last plain barcode looked up, empty after a goods-detail link or id lookup. resultHandler
	 * uses it to choose among a spec's units, and it is passed on to GoodsStockInPopup.
	 */
	private String scanCode = "";

	private String goodsId = "";
	/**
	 * Millisecond stamp of the latest lookup, sent as the request's tag; a reply whose info
	 * differs from it is stale and is dropped.
	 */
	private long requestTime;
	
	/**
	 * Each selector is built on first use and then reused, so it keeps its own state between
	 * openings; its list and start index are read from StocktakeMainActivity at that first build.
	 */
	private SelectPopup warehouseSelector;
	private SelectPopup supplierSelector;
	private SelectPopup orderTypeSelector;

	@Override
	public void onClick(View v) {
		if (v.getId() == IdResources.back_bt) {
			finish();
		} else if (v.getId() == IdResources.sure_bt) {
			// Nothing is assembled or sent until the user confirms the popup, so the order
			// reflects the header views and lines as they are at confirmation time.
			new EditConfirmPopup(NewStockInActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
				@Override
				public void onAction() {
					// 提交
					JSONObject order = new JSONObject();
					try {
						// Ids travel as view tags set by the selectors or initViews, while the
						// visible text holds names; the cast expects each tag to be a String.
						order.put("depot_id", (String) warehouseView.getTag());
						order.put("order_time", dateView.getText().toString());
						order.put("supplier_id", (String) supplierView.getTag());
						order.put("supplier_name", supplierView.getText().toString());
						order.put("order_type", (String) orderTypeView.getTag());
						order.put("remark", remarkEdit.getText().toString());
						JSONArray details = new JSONArray();
						// Each line contributes its own priced JSON; an empty list stops here with
						// a toast and no request is made.
						for (int i = 0; i < selectedGoods.size(); i++) {
							details.put(selectedGoods.get(i).toPriceJson());
						}
						if (details.length() == 0) {
							Toast.makeText(NewStockInActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
							return;
						}
						order.put("details", details);

						if (loadingDialog == null) {
							loadingDialog = new WaitingPopup(NewStockInActivity.this);
						}
						loadingDialog.show();
						// The reply arrives as RC_SUBMIT_STOCK_IN in resultHandler, which
						// dismisses the dialog and closes the screen on success.
						submitting = true;
						ErpApi api = new ErpApi(NewStockInActivity.this, resultHandler, RC_SUBMIT_STOCK_IN);
						api.addDepotOrder(order.toString());

					} catch (Exception e) {
						// Any exception while building the JSON or starting the request is shown
						// only as a toast with its message.
						Toast.makeText(NewStockInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});

		} else if (v.getId() == IdResources.riqi_select) {
			// The picker starts at the current orderDateSeconds. A pick updates both the shown
			// text and the stored seconds, so reopening starts from the new value.
			DatePickerDialog2 dlg = new DatePickerDialog2(this, orderDateSeconds, 0, new DatePickerDialog2.OnDatePickedListener() {
				@Override
				public void onDatePicked(String formattedTime, int timeSeconds) {
					dateView.setText(formattedTime);
					orderDateSeconds = timeSeconds;
				}
			});
			dlg.show("yyyy-MM-dd HH:mm:ss");

		} else if (v.getId() == IdResources.changku_select) {
			if (warehouseSelector == null){
				warehouseSelector = new SelectPopup(NewStockInActivity.this, "",
						StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						warehouseView.setTag(node.getId());
						warehouseView.setText(node.getName());
					}
				});
			}
			warehouseSelector.showPopup();

		} else if (v.getId() == IdResources.ok_bt) {
			// 无操作

		} else if (v.getId() == IdResources.wanglaidanwei_select) {
			if (supplierSelector == null){
				supplierSelector = new SelectPopup(NewStockInActivity.this, "",
						StocktakeMainActivity.supplierList, StocktakeMainActivity.supplierIndex, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						// A node with an empty id clears both tag and text, leaving the order with
						// an empty supplier.
						if (TextUtils.isEmpty(node.getId())) {
							supplierView.setTag("");
							supplierView.setText("");
						} else {
							supplierView.setTag(node.getId());
							supplierView.setText(node.getName());
						}
					}
				});
			}
			supplierSelector.showPopup();

		} else if (v.getId() == IdResources.rukuleixing_select) {
			if (orderTypeSelector == null){
				orderTypeSelector = new SelectPopup(NewStockInActivity.this, "",
						StocktakeMainActivity.depotOrderInList, StocktakeMainActivity.depotOrderInIndex, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						orderTypeView.setTag(node.getId());
						orderTypeView.setText(node.getName());
					}
				});
			}
			orderTypeSelector.showPopup();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_stockin);

		// Two fixed decimals for money: 12.5 prints as 12.50 and 3 as 3.00.
		priceFormat = new DecimalFormat("0.00");
		initViews();
		
        // One receiver instance serves two scanner actions; each registration adds a filter, and
        // the single unregisterReceiver call in onDestroy removes all of them.
        scanReceiver = new ScanResultReceiver();
        
        IntentFilter ismartfilter = new IntentFilter();
        ismartfilter.addAction("com.qs.scancode");
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver.
        registerReceiver(scanReceiver, ismartfilter, Context.RECEIVER_EXPORTED);

		IntentFilter shenjiefilter = new IntentFilter();
		shenjiefilter.addAction("com.scancode.resault");
		registerReceiver(scanReceiver, shenjiefilter, Context.RECEIVER_EXPORTED);

		IntentFilter mIntentFilter = new IntentFilter();
		// A third scanner action is handled by decodeReceiver, which reads a different extra.
		mIntentFilter.addAction("android.intent.ACTION_DECODE_DATA");
		registerReceiver(decodeReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
		
		// A code passed at launch takes priority; otherwise a goods id, if present, is looked up
		// directly.
		scanCode = this.getIntent().getStringExtra("now_scan_code");
		if (!TextUtils.isEmpty(scanCode)){
			handleScanCode(scanCode);
		}else{
			// Reset to empty so later isEmpty and equalsIgnoreCase checks never meet null.
			scanCode = "";
			goodsId = this.getIntent().getStringExtra("goods_id");
			if (!TextUtils.isEmpty(goodsId)){
				// Stamped the same way handleScanCode does, so the reply passes the staleness
				// check in resultHandler.
				requestTime = System.currentTimeMillis();
				new ErpApi(this, resultHandler, RC_SCAN_GOODS).queryGoodsSpecByCode("", goodsId, requestTime + "");
			}
		}
	}

	/**
	 * Opens the screen with nothing to look up; lines already held in selectedGoods remain.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, NewStockInActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The code is handed to handleScanCode in onCreate, so it may be a plain barcode or a
	 * goods-detail link.
	 */
	public static void startWithScanCode(Context context, String nowScanCodeStr) {
		Intent intent = new Intent(context, NewStockInActivity.class);
		intent.putExtra("now_scan_code", nowScanCodeStr);
		context.startActivity(intent);
	}
	
	/**
	 * The id is looked up directly in onCreate; since scanCode stays empty, every spec in the
	 * reply is kept without unit matching.
	 */
	public static void startWithGoodsId(Context context, String goodsId) {
		Intent intent = new Intent(context, NewStockInActivity.class);
		intent.putExtra("goods_id", goodsId);
		context.startActivity(intent);
	}

	private void initViews() {
		backView = (RelativeLayout) this.findViewById(IdResources.back_bt);
		backView.setOnClickListener(this);
		sureView = (TextView) this.findViewById(IdResources.sure_bt);
		sureView.setOnClickListener(this);

		dateView = (TextView) this.findViewById(IdResources.riqi_select);
		// Defaults the order time to now, kept in seconds and converted back to milliseconds for
		// display: 90 seconds becomes 90000 ms.
		orderDateSeconds = (int) (System.currentTimeMillis() / 1000L);
		dateView.setText(DateUtil.formatMillis("", orderDateSeconds * 1000L));
		dateView.setOnClickListener(this);

		warehouseView = (TextView) this.findViewById(IdResources.changku_select);
		warehouseView.setOnClickListener(this);

		selectedCountView = (TextView) this.findViewById(IdResources.yixuan_zhong_tv);
		
		okButton = (Button) this.findViewById(IdResources.ok_bt);
		okButton.setOnClickListener(this);
		goodsListLayout = (LinearLayout) this.findViewById(IdResources.goods_list_ll);
		
		remarkEdit = (EditText) this.findViewById(IdResources.remark_et);
		// Tapping the remark field turns focusability back on and requests focus.
		remarkEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remarkEdit.setFocusable(true); 
				remarkEdit.setFocusableInTouchMode(true); 
				remarkEdit.requestFocus(); 
			}
		});
		tipLayout = (LinearLayout) this.findViewById(IdResources.tishi_ll);
		
		TextView tvDanwei = (TextView) this.findViewById(IdResources.danwei_tv);
		totalPriceView = (TextView) this.findViewById(IdResources.zongjia_tv);

		supplierView = (TextView) this.findViewById(IdResources.wanglaidanwei_select);
		supplierView.setOnClickListener(this);

		orderTypeView = (TextView) this.findViewById(IdResources.rukuleixing_select);
		orderTypeView.setOnClickListener(this);

		// Preselects the warehouse chosen on the main screen, but only when the index lies inside
		// its list; otherwise the view keeps no tag.
		if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex){
			warehouseView.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
			warehouseView.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
		}
		
		// Supplier starts empty, and this empty tag is what gets submitted unless one is chosen.
		supplierView.setTag("");
		supplierView.setText("");
		
		// The order type is preselected the same way as the warehouse, with the same bounds check.
		if (StocktakeMainActivity.depotOrderInList.size() > StocktakeMainActivity.depotOrderInIndex){
			orderTypeView.setTag(StocktakeMainActivity.depotOrderInList.get(StocktakeMainActivity.depotOrderInIndex).getId());
			orderTypeView.setText(StocktakeMainActivity.depotOrderInList.get(StocktakeMainActivity.depotOrderInIndex).getName());
		}

		scanView = (RelativeLayout) this.findViewById(IdResources.to_scan_view);
		// Request code 1 marks camera scans; onActivityResult passes their result to
		// handleScanCode.
		scanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 直接跳转到扫码界面
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(NewStockInActivity.this, CaptureActivity.class);
				NewStockInActivity.this.startActivityForResult(openCameraIntent, 1);
			}
		});
		
		this.findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current lines and the chosen warehouse id to the selection screen.
				SelectGoodsNewActivity.startSingleSelect(NewStockInActivity.this, selectedGoods, (String)warehouseView.getTag());
			}
		});
	}

	private void refreshGoodsList() {
		// Merging runs only when the repeat-goods setting is "0"; with any other value duplicates
		// stay as separate rows.
		if (StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0")){ //重复商品控制
			// 计算总数
			// 循环判断是不是重复商品
			// 把重复的跟之前的合并，标记为重复的移除
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			// Quantities of items sharing a key are added onto the first one in list order. Since
			// new goods are inserted at index 0, that is the newest one. Example: A with quantity
			// 2 at index 0 and A with quantity 3 at index 2 leave one A with quantity 5.
			// Double.parseDouble means actualStock must hold a number here, or
			// NumberFormatException is thrown.
			for (int i=0;i<selectedGoods.size();i++) {
				StocktakeItem goods = selectedGoods.get(i);
				if (result.containsKey(goods.getKey())) {
					StocktakeItem findGoods = (StocktakeItem) result.get(goods.getKey());
					findGoods.actualStock = AndroidUtil.formatDouble(Double.parseDouble(findGoods.actualStock) + Double.parseDouble(goods.actualStock));
					result.put(findGoods.getKey(), findGoods);
					// isUploaded is reused here as a mark meaning the entry was merged into an
					// earlier line.
					goods.isUploaded = true;
				}else{
					result.put(goods.getKey(), goods);
				}
			}
			// Walks backward so removing an entry does not shift the ones still to visit;
			// surviving entries take the merged quantity from the table.
			for (int i=selectedGoods.size()-1;i>=0;i--) {
				StocktakeItem goods = selectedGoods.get(i);
				if (goods.isUploaded){
					selectedGoods.remove(i);
				}else if (result.containsKey(goods.getKey())){
					StocktakeItem findGoods = (StocktakeItem) result.get(goods.getKey());
					goods.actualStock = findGoods.actualStock;
				}
			}
		}
		// The hint row shows only while the list is empty.
		if (selectedGoods.size() > 0) {
			tipLayout.setVisibility(View.GONE);
		} else {
			tipLayout.setVisibility(View.VISIBLE);
		}
		selectedCountView.setText(MessageFormat.format(NewStockInActivity.this.getString(StringResourceIds.yixuan_zhong), selectedGoods.size()));
		// Rows are rebuilt from scratch on every call, so this can run after any change to
		// selectedGoods.
		goodsListLayout.removeAllViews();
		double totalPrice = 0;
		for (int i=0;i<selectedGoods.size();i++) {
			final StocktakeItem goods = selectedGoods.get(i);
			View goodsView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);

			((TextView) goodsView.findViewById(IdResources.goods_name)).setText(goods.goodsName);
			if (!TextUtils.isEmpty(goods.specName)){
				((TextView) goodsView.findViewById(IdResources.spec_name)).setText(goods.specName);
			}else{
				goodsView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
			}
			((TextView) goodsView.findViewById(IdResources.spec_goods_number)).setText(goods.specGoodsNumber);
			((TextView) goodsView.findViewById(IdResources.base_unit_name)).setText(goods.goodsUnitName);
			((TextView) goodsView.findViewById(IdResources.actual_stock)).setText(goods.actualStock);
			((TextView) goodsView.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
			((TextView) goodsView.findViewById(IdResources.goods_price)).setText(goods.goodsPrice);
			// An empty price or quantity counts as zero; anything else must parse as a number.
			// Example: price 2.5 and quantity 4 give a line total of 10.0, shown as the currency
			// symbol followed by 10.00 and added to the order total.
			double singleGoodsPrice = TextUtils.isEmpty(goods.goodsPrice) ? 0 : Double.parseDouble(goods.goodsPrice);
			double totalGoodsPrice = (TextUtils.isEmpty(goods.actualStock) ? 0 : Double.parseDouble(goods.actualStock)) * singleGoodsPrice;
			totalPrice += totalGoodsPrice;
			((TextView) goodsView.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() +  priceFormat.format(totalGoodsPrice));
			
			// Taps on the row itself are taken by an empty listener; only the view_click area
			// opens the detail screen.
			goodsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			RelativeLayout clickView = (RelativeLayout) goodsView.findViewById(IdResources.view_click);
			clickView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The line object itself is handed to the detail screen.
					GoodsDetailInActivity.start(NewStockInActivity.this, goods, 0);
				}
			});

			goodsListLayout.addView(goodsView);
		}
		totalPriceView.setText(priceFormat.format(totalPrice));
	}

	/*
	 * ！ 通过此调用摄像头设备完成扫描返回启动时会调用的方法。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful camera scan with request code 1 is handled; a cancelled scan changes
		// nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// 处理扫描结果
				String scanResult = intent.getStringExtra("result");
				{
					// The dialog stays up until resultHandler receives a lookup reply carrying the
					// matching stamp.
					if (loadingDialog == null) {
						loadingDialog = new WaitingPopup(this);
					}
					loadingDialog.show();
					handleScanCode(scanResult);
				}
			}
		}
	}
	
	/**
	 * The parameter shadows the scanCode field; the field is set for a plain barcode and cleared
	 * for a goods-detail link.
	 */
	private void handleScanCode(String scanCode){
		// Each call gets a new stamp, so the reply of any earlier lookup still in flight is
		// ignored.
		requestTime = System.currentTimeMillis();
		// A goods-detail link is recognised by these two fragments and turned into an id lookup
		// using the id parameter from StringUtils2.parseQuery.
		if (scanCode.contains("a=goods_detail") && scanCode.contains("&id=")){
			Map<String, String> lstPair = StringUtils2.parseQuery(scanCode);
			goodsId = lstPair.get("id");
			this.scanCode = "";
			new ErpApi(NewStockInActivity.this, resultHandler, RC_SCAN_GOODS).queryGoodsSpecByCode("", goodsId, requestTime + "");
		}else if (!TextUtils.isEmpty(scanCode)) {
			this.scanCode = scanCode;
			new ErpApi(NewStockInActivity.this, resultHandler, RC_SCAN_GOODS).queryGoodsSpecByCode(scanCode, "", requestTime + "");
		}else if (!TextUtils.isEmpty(goodsId)){
			new ErpApi(NewStockInActivity.this, resultHandler, RC_SCAN_GOODS).queryGoodsSpecByCode("", goodsId, requestTime + "");
		}
	}

	private ScanResultReceiver scanReceiver;

	private WaitingPopup loadingDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are removed here, matching the registrations made in onCreate.
		unregisterReceiver(scanReceiver);
		unregisterReceiver(decodeReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		// The list is null after a successful submission; recreating it here keeps the code below
		// from touching null.
		if (selectedGoods==null){
			selectedGoods = new ArrayList<StocktakeItem>();
		}
		// Results left over from a multi-hit lookup: the first checked item becomes the new top
		// line and opens GoodsStockInPopup. Only one item is taken, and the rest are discarded by
		// the clear below.
		if (searchResults.size()>0){
			for (int i=0;i<searchResults.size();i++){
				if (searchResults.get(i).isChecked){
					final StocktakeItem goods = searchResults.get(i);
					selectedGoods.add(0, goods);
					// The first callback runs after the popup's action, drops the first line
					// flagged isUploaded and redraws; the second opens the camera for the next
					// scan.
					new GoodsStockInPopup(NewStockInActivity.this, goods, scanCode, new ActionCallback() {
						@Override
						public void onAction() {
							// 更新商品列表
							for (int k=0; k< selectedGoods.size(); k++)
							{
								if (selectedGoods.get(k).isUploaded){
									selectedGoods.remove(k);
									break;
								}
							}
							refreshGoodsList();
						}
					}, new ActionCallback() {
						@Override
						public void onAction() {
							// 直接跳转到扫码界面
							Intent openCameraIntent = new Intent();
							openCameraIntent.setClass(NewStockInActivity.this, CaptureActivity.class);
							NewStockInActivity.this.startActivityForResult(openCameraIntent, 1);
						}
					});
					break;
				}
			}
			searchResults.clear();
		}else{
			// With no pending results, at most one line flagged isUploaded is removed before the
			// list is redrawn.
			for (int k=0; k< selectedGoods.size(); k++)
			{
				if (selectedGoods.get(k).isUploaded){
					selectedGoods.remove(k);
					break;
				}
			}
			refreshGoodsList();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (isFinishing() || isDestroyed()) {
				return;
			}
			
			switch (msg.what) {
			case RC_SCAN_GOODS: {
				Bundle bundle = msg.getData();
				HttpResult hr = (HttpResult) bundle.getSerializable("result");
				// 只处理最近一次请求的结果
				if (!hr.getInfo().equalsIgnoreCase(requestTime+"")) {
					return;
				}
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (hr.isSuccess()) {
					// A fresh list for each reply, so results of earlier lookups never mix in.
					searchResults = new ArrayList< StocktakeItem>();
					JSONObject result = hr.getJson();
					try {
						JSONObject datas = result.getJSONObject("datas");
						// Each goods entry yields one item per spec in spec_attr; entries without
						// spec_attr add nothing.
						if (!datas.isNull("list")) {
							JSONArray jOrders = datas.getJSONArray("list");
							for (int i = 0; i < jOrders.length(); i++) {
								JSONObject jOrder = jOrders.getJSONObject(i);
								// Defaults to "0" when the field is absent or null.
								String isMoreUnit = "0";
								if (!jOrder.isNull("is_more_unit"))
									isMoreUnit = jOrder.getString("is_more_unit");
								
								if (!jOrder.isNull("spec_attr")){
									JSONArray jSpecList = jOrder.getJSONArray("spec_attr");
									for (int s=0; s<jSpecList.length(); s++){
										JSONObject jOrderSpec = jSpecList.getJSONObject(s);
										StocktakeItem goods = new StocktakeItem(jOrderSpec);
										goods.isMoreUnit = isMoreUnit;
										goods.splitStockByUnit();
										// Set after splitting stock by unit, so each found spec
										// starts with quantity 1.
										goods.actualStock = "1";
										// When the code matches neither the main barcode nor the
										// main number, units 1 to 3 are tried in order,
										// case-insensitively. The first match rewrites the unit,
										// the codes and any unit price fields present in the JSON,
										// and a spec matching none is skipped. Example: a code
										// equal to goodsBarcode2 gives an item in unit 2 priced
										// from goods_price_2.
										if (!TextUtils.isEmpty(scanCode)){ //扫码可能扫到从属规格的条码
											if (!scanCode.equalsIgnoreCase(goods.goodsBarcode) && !scanCode.equalsIgnoreCase(goods.goodsNumber)){
												if (scanCode.equalsIgnoreCase(goods.goodsBarcode1) || scanCode.equalsIgnoreCase(goods.goodsNumber1)){
													goods.goodsUnitId = goods.unitId1;
													goods.goodsUnitName = goods.goodsUnitName1;
													goods.baseUnitName = goods.goodsUnitName;
													goods.goodsBarcode = goods.goodsBarcode1;
													goods.goodsNumber = goods.goodsNumber1;
													goods.specGoodsNumber = goods.goodsNumber1;
													goods.barcode = goods.goodsBarcode1;
													if (!jOrderSpec.isNull("goods_price_1"))
													{
														goods.goodsPrice = jOrderSpec.getString("goods_price_1");
														goods.specPrice = goods.goodsPrice;
													}
													if (!jOrderSpec.isNull("goods_cost_1"))
														goods.costPrice = jOrderSpec.getString("goods_cost_1");
													if (!jOrderSpec.isNull("new_price_1"))
													{
														goods.specPromotePrice = jOrderSpec.getString("new_price_1");
													}
												}else if (scanCode.equalsIgnoreCase(goods.goodsBarcode2) || scanCode.equalsIgnoreCase(goods.goodsNumber2)){
													goods.goodsUnitId = goods.unitId2;
													goods.goodsUnitName = goods.goodsUnitName2;
													goods.baseUnitName = goods.goodsUnitName;
													goods.goodsBarcode = goods.goodsBarcode2;
													goods.goodsNumber = goods.goodsNumber2;
													goods.specGoodsNumber = goods.goodsNumber2;
													goods.barcode = goods.goodsBarcode2;
													if (!jOrderSpec.isNull("goods_price_2"))
													{
														goods.goodsPrice = jOrderSpec.getString("goods_price_2");
														goods.specPrice = goods.goodsPrice;
													}
													if (!jOrderSpec.isNull("goods_cost_2"))
														goods.costPrice = jOrderSpec.getString("goods_cost_2");
													if (!jOrderSpec.isNull("new_price_2"))
													{
														goods.specPromotePrice = jOrderSpec.getString("new_price_2");
													}
												}else if (scanCode.equalsIgnoreCase(goods.goodsBarcode3) || scanCode.equalsIgnoreCase(goods.goodsNumber3)){
													goods.goodsUnitId = goods.unitId3;
													goods.goodsUnitName = goods.goodsUnitName3;
													goods.baseUnitName = goods.goodsUnitName;
													goods.goodsBarcode = goods.goodsBarcode3;
													goods.goodsNumber = goods.goodsNumber3;
													goods.specGoodsNumber = goods.goodsNumber3;
													goods.barcode = goods.goodsBarcode3;
													if (!jOrderSpec.isNull("goods_price_3"))
													{
														goods.goodsPrice = jOrderSpec.getString("goods_price_3");
														goods.specPrice = goods.goodsPrice;
													}
													if (!jOrderSpec.isNull("goods_cost_3"))
														goods.costPrice = jOrderSpec.getString("goods_cost_3");
													if (!jOrderSpec.isNull("new_price_3"))
													{
														goods.specPromotePrice = jOrderSpec.getString("new_price_3");
													}
												}else {
													continue;
												}
											}
										}
										searchResults.add(goods);
									}
								}
							}
							// No match shows a toast; more than one opens GoodsSelectActivity,
							// whose pick onResume handles; exactly one is added at once.
							if (searchResults.size() == 0) {
								Toast.makeText(NewStockInActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
							}
							if (searchResults.size() > 1) {
								GoodsSelectActivity.start(NewStockInActivity.this, searchResults);
							} else if (searchResults.size() > 0) {
								final StocktakeItem goods = searchResults.get(0);
								// Inserted at the front so the newest line shows first and
								// receives the quantities of duplicates when merged.
								selectedGoods.add(0, goods);
								new GoodsStockInPopup(NewStockInActivity.this, goods, scanCode, new ActionCallback() {
									@Override
									public void onAction() {
										// 更新商品列表
										for (int k=0; k< selectedGoods.size(); k++)
										{
											if (selectedGoods.get(k).isUploaded){
												selectedGoods.remove(k);
												break;
											}
										}
										refreshGoodsList();
									}
								}, new ActionCallback() {
									@Override
									public void onAction() {
										// 直接跳转到扫码界面
										Intent openCameraIntent = new Intent();
										openCameraIntent.setClass(NewStockInActivity.this, CaptureActivity.class);
										NewStockInActivity.this.startActivityForResult(openCameraIntent, 1);
									}
								});
								// Cleared so onResume does not add the same item again.
								searchResults.clear();
							}
						}
					} catch (Exception e) {
						// Any exception while parsing is reported as a toast with its message.
						e.printStackTrace();
						Toast.makeText(NewStockInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(NewStockInActivity.this, hr.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case RC_SUBMIT_STOCK_IN: {
				Bundle bundle = msg.getData();
				HttpResult hr = (HttpResult) bundle.getSerializable("result");
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// On success the static list is set to null so the next opening starts empty, and
				// the screen closes; on failure the lines stay in place.
				if (hr.isSuccess()) {
					selectedGoods = null;
					NewStockInActivity.this.finish();
				} else {
					Toast.makeText(NewStockInActivity.this, hr.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
		}
	};
	private Intent scanIntent = new Intent("ismart.intent.scandown");
	/**
	 * Serves both actions registered in onCreate, reading the code from the data extra and falling
	 * back to the code extra.
	 */
	class ScanResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!resumed)
				return;
			if (DeviceUtils.isRapidRepeat()){
				return;
			}
			String scanResult = intent.getStringExtra("data");
			if (TextUtils.isEmpty(scanResult))
				scanResult = intent.getStringExtra("code");
			if (TextUtils.isEmpty(scanResult)){
				Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// The code is cut at the first { and then at the first line break. Example: ABC123
			// followed by CR LF becomes ABC123, and ABC{x} becomes ABC; a code that starts with {
			// ends up empty and is rejected below.
			if (scanResult.contains("{")) {
				scanResult = scanResult.substring(0, scanResult.indexOf("{"));
			}
			if (scanResult.contains("\r\n")) {
				scanResult = scanResult.substring(0, scanResult.indexOf("\r\n"));
			}
			if (scanResult.contains("\r")) {
				scanResult = scanResult.substring(0, scanResult.indexOf("\r"));
			}
			if (scanResult.contains("\n")) {
				scanResult = scanResult.substring(0, scanResult.indexOf("\n"));
			}
			if (TextUtils.isEmpty(scanResult)){
				Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
				return;
			}
			{
				// The dialog stays up until a lookup reply with the matching stamp arrives.
				if (loadingDialog == null) {
					loadingDialog = new WaitingPopup(NewStockInActivity.this);
				}
				loadingDialog.show();
				handleScanCode(scanResult);
			}
		}
	}

    /**
     * Same resumed check, repeat check and trimming as ScanResultReceiver, but reads the
     * barcode_string extra.
     */
    private BroadcastReceiver decodeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	if (!resumed)
				return;
			if (DeviceUtils.isRapidRepeat()){
				return;
			}
            // A missing extra, or a code left empty after trimming, is ignored silently.
            String barcodeStr = intent.getStringExtra("barcode_string");
            if (barcodeStr == null) {
            	return;
            }
            if (barcodeStr.contains("{")) {
            	barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("{"));
			}
            if (barcodeStr.contains("\r\n")) {
            	barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\r\n"));
			}
            if (barcodeStr.contains("\r")) {
            	barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\r"));
			}
            if (barcodeStr.contains("\n")) {
            	barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\n"));
			}
            if (barcodeStr.isEmpty()) {
            	return;
            }
            // The dialog is created on first need and shared with the other scan paths.
            if (loadingDialog == null) {
				loadingDialog = new WaitingPopup(NewStockInActivity.this);
			}
			loadingDialog.show();
			handleScanCode(barcodeStr);
        }
    };

}
