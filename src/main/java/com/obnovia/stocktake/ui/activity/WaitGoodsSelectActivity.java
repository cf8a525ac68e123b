/*
 * Lets the user pick which pending goods of a stock-in or stock-out order to process, then hands
 * the checked rows to WaitConfirmActivity. Rows come from a static list filled by the start
 * methods, or from a server order query whose reply reaches the handler (what 0) and replaces that
 * list. Selection works by tapping, select-all, or scanning: hardware scanner broadcasts and
 * camera results all go to handleScanCode. That method matches barcodes locally, or sends unknown
 * codes to the server, whose reply (what 1) adds quantity to matching rows. The camera only opens
 * while scan mode is on; the surface callbacks, onResume and onPause control when it opens and
 * closes.
 */
package com.obnovia.stocktake.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.WaitGoodsAdapter;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.StocktakeRecord2;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsBatchEditPopup;
import com.obnovia.stocktake.popup.LabelNumberPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.xunxin.capture.camera.CameraManager;
import com.obnovia.stocktake.ui.camera.decode.CaptureHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitGoodsSelectActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

	private String source;

    private String orderId;

	/**
	 * Hands the records over through the static goodsList, not the intent, so this screen edits
	 * the caller's own record objects in place. The launch extras are read in onCreate.
	 */
	public static void startWithGoods(Context context, List<StocktakeRecord2> records, int operateType, String obj, String orderTypeText) {
		goodsList = records;
	    Intent intent = new Intent(context, WaitGoodsSelectActivity.class);
	    intent.putExtra("type", operateType);
	    intent.putExtra("obj", obj);
	    intent.putExtra("order_type_text", orderTypeText);
	    context.startActivity(intent);
	}

	/**
	 * With isReturn true, initViews keeps full quantities instead of subtracting processed
	 * amounts, and the confirm button only finishes the screen without opening
	 * WaitConfirmActivity.
	 */
	public static void startForReturn(Context context, List<StocktakeRecord2> records, int operateType, String obj, boolean isReturn) {
		goodsList = records;
	    Intent intent = new Intent(context, WaitGoodsSelectActivity.class);
	    intent.putExtra("type", operateType);
	    intent.putExtra("obj", obj);
		intent.putExtra("is_return", isReturn);
	    context.startActivity(intent);
	}

    /**
     * Leaves goodsList untouched; onCreate loads the rows from the server because both "from" and
     * "oid" are set.
     */
    public static void startForOrder(Context context, String orderId, int operateType, String from, String orderTypeText) {
        Intent intent = new Intent(context, WaitGoodsSelectActivity.class);
        intent.putExtra("oid", orderId);
        intent.putExtra("type", operateType);
        intent.putExtra("from", from);
        intent.putExtra("order_type_text", orderTypeText);
        context.startActivity(intent);
    }

	/**
	 * Shared by every instance and the static start methods. onDestroy sets it to null when the
	 * screen finishes, and onCreate and the handler replace it.
	 */
	private static List<StocktakeRecord2> goodsList = new ArrayList<>();//待选商品

	private int operateType = 0;//0入库  1出库
	private String objJson;//单据信息
	
	private boolean isReturn;//是否返回待选商品列表
	
	private RelativeLayout backButton;
	private RecyclerView recyclerView;
	private WaitGoodsAdapter goodsAdapter;
	private TextView selectAllButton;
	private TextView sureButton;

	private TextView titleText;

	/**
	 * Candidate rows built when one scanned barcode matches several goods. They are passed to
	 * GoodsSelectActivity, and the one checked there is read back in onResume.
	 */
	private List<StocktakeItem> selectedList;

    private String orderTypeText = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Reset before setupCamera so the first surfaceCreated callback is not skipped.
		hasSurface = false;

        setContentView(R.layout.activity_wait_goods_select);

		operateType = getIntent().getIntExtra("type", 0);
		objJson = getIntent().getStringExtra("obj");
		isReturn = getIntent().getBooleanExtra("is_return", false);
		orderTypeText = getIntent().getStringExtra("order_type_text");
		source = getIntent().getStringExtra("from");
		orderId = getIntent().getStringExtra("oid");

		// An order id inside the "obj" JSON overrides the "oid" extra. If parsing fails, the
		// extra's value is kept.
		if (objJson != null) {
			try {
				JSONObject obj = new JSONObject(objJson);
				orderId = obj.getString("order_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A finished earlier instance may have left the static list null, so an empty list stands
		// in for it.
		if (goodsList == null) {
			goodsList = new ArrayList<>();
		}

		initViews();

		// Loads the order detail only when launched with both a source and an order id. The
		// request uses the "oid" extra, and its reply arrives as handler message 0.
		if ((!TextUtils.isEmpty(source)) && (!TextUtils.isEmpty(orderId))) {
			new ErpApi(this, handler, 0).queryWaitDetail(getIntent().getStringExtra("oid"));
		}

		// Runs after initViews has filled the quantities. With the out-stock scan-only setting
		// equal to "1", every row starts at 0 so quantities build up only by scanning.
		if (operateType == 1) {
			if (StorePrefs.getInstance().getOnlyScanOutCtrl().equalsIgnoreCase("1")) {
				if (goodsList != null) {
					for (int i = 0; i < goodsList.size(); i++) {
						goodsList.get(i).actualNum = "0";
					}
				}
			}
		}

		// One receiver instance is registered for two scanner broadcast actions. They are exported
		// because the scanner service sends them from outside this app. Both receivers are
		// unregistered in onDestroy.
		scanResultReceiver = new ScanResultReceiver();
		IntentFilter headsetPlug = new IntentFilter();
		headsetPlug.addAction("com.qs.scancode");
		registerReceiver(scanResultReceiver, headsetPlug, Context.RECEIVER_EXPORTED);
		IntentFilter headsetPlug2 = new IntentFilter();
		headsetPlug2.addAction("com.scancode.resault");
		registerReceiver(scanResultReceiver, headsetPlug2, Context.RECEIVER_EXPORTED);

		IntentFilter decodeDataFilter = new IntentFilter();
		decodeDataFilter.addAction("android.intent.ACTION_DECODE_DATA");
		registerReceiver(barcodeReceiver, decodeDataFilter, Context.RECEIVER_EXPORTED);

		// Scan mode starts off, so setupCamera only prepares the preview surface. The camera is
		// not opened until scan mode is switched on.
		scanMode = false;
		setupCamera();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static list is dropped only when the screen is really finishing. A recreated
		// instance keeps the same rows.
		if (goodsList != null && isFinishing()) {
			goodsList = null;
		}
		unregisterReceiver(scanResultReceiver);
		unregisterReceiver(barcodeReceiver);
	}

	private void initViews() {
		showCodeText = (TextView) findViewById(IdResources.show_code_tv);

		backButton = (RelativeLayout) findViewById(IdResources.back_bt);
		backButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(IdResources.recycle_view);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        goodsAdapter = new WaitGoodsAdapter(this, operateType);
		recyclerView.setAdapter(goodsAdapter);
		
		goodsAdapter.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(final int position, String tag) {

				// Protects against taps on a position the adapter no longer has.
				if (goodsAdapter.getGoods().size() <= position) {
					return;
				}

				// The "code" and "batch" tags open their own editors and never change selection.
				// Out-stock and transfer (调拨) orders choose an existing batch on another screen;
				// other orders edit the batch in a popup that refreshes the list when done.
				if (tag.equalsIgnoreCase("code")) {
					new LabelNumberPopup(WaitGoodsSelectActivity.this, goodsAdapter.getGoods().get(position));
					return;
				} else if (tag.equalsIgnoreCase("batch")) {
					if ((operateType == 1) || "调拨".equalsIgnoreCase(orderTypeText)) {
						//选择批次
						GoodsBatchSelectActivity.start(WaitGoodsSelectActivity.this, goodsAdapter.getGoods().get(position), operateType, orderTypeText);
					} else {
						new GoodsBatchEditPopup(WaitGoodsSelectActivity.this, goodsAdapter.getGoods().get(position), new ActionCallback() {
							@Override
							public void onAction() {
								goodsAdapter.notifyDataSetChanged();
							}
						});
					}
					return;
				}

				// With scan-only out-stock control on, tapping a row cannot check or uncheck it.
				if (operateType == 1) {
					if (StorePrefs.getInstance().getOnlyScanOutCtrl().equalsIgnoreCase("1")) {
						//出库扫码控制开启时，不能手动选择
						return;
					}
				}

				// The confirmation popup only delays the toggle; confirming runs the same
				// toggleGoodsSelected as a plain tap.
				if ((scanMode)) {//手动操作出现弹窗提示
					new EditConfirmPopup(WaitGoodsSelectActivity.this, "当前处于扫码模式，是否确认本次手动操作？", "", new ActionCallback() {
						@Override
						public void onAction() {
							toggleGoodsSelected(position);
						}
					});
					return;
				}
				
				toggleGoodsSelected(position);
			}
		});
		
        // Shows only what is left to process: goodsNum minus processNum, where empty strings count
        // as 0. Rows with nothing left are removed. The loop walks backwards so a removal does not
        // shift rows not yet visited. Example: goodsNum "10" and processNum "4" give goodsNum
        // "6.0" and actualNum formatted from it; with processNum "10" the row is dropped.
        if (!isReturn && goodsList != null) {
			for (int i = goodsList.size() - 1; i >= 0; i--) {
				StocktakeRecord2 record = goodsList.get(i);

				double goodsNum = 0;
				if (!TextUtils.isEmpty(record.goodsNum)) {
					goodsNum = Double.parseDouble(record.goodsNum);
				}
				double processNum = 0;
				if (!TextUtils.isEmpty(record.processNum)) {
					processNum = Double.parseDouble(record.processNum);
				}
				double num = goodsNum - processNum;
				if (num <= 0) {
					//若完成加工数>=商品数量，则商品不显示
					goodsList.remove(i);
				} else {
					//剩余商品>0
					record.goodsNum = num + "";
					record.actualNum = AndroidUtil.formatDecimalString(record.goodsNum);
				}
			}
		}
		// The adapter is given the same list object, so later edits to goodsList only need
		// notifyDataSetChanged.
		goodsAdapter.setGoods(goodsList);
		selectAllButton = (TextView) findViewById(IdResources.select_all_bt);
		titleText = (TextView) findViewById(IdResources.title);
		selectAllButton.setOnClickListener(this);
		sureButton = (TextView) findViewById(IdResources.sure_bt);
		sureButton.setOnClickListener(this);

		// Stock-in titles come from the layout; only stock-out needs new texts.
		if (operateType == 1) {
			titleText.setText(StringResourceIds.xzcksp);
			sureButton.setText(StringResourceIds.chuku);
		}

		RelativeLayout scanRelativeLayout = (RelativeLayout) findViewById(IdResources.scan_rl);
		scanTypeText = (TextView) findViewById(IdResources.scan_type_tv);
		scanRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving scan mode restores the normal title, moves the list back up to a 45dp
				// top margin, stops decoding and closes the camera. The label then offers the scan
				// mode again.
				if ((scanMode)) {//关闭扫码模式
					scanTypeText.setText("扫码选择模式");
					if (operateType == 1) {
						titleText.setText(StringResourceIds.xzcksp);
					} else {
						titleText.setText(StringResourceIds.xzrksp);
					}
					scanMode = false;
					goodsAdapter.setCheckedOnly(scanMode);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
					params.topMargin = (int) getResources().getDimension(R.dimen.c45dp);
					recyclerView.setLayoutParams(params);

					if (captureHandler != null) {
						captureHandler.quitSynchronously();
						captureHandler = null;
					}
					CameraManager.getInstance().closeDriver();
				} else {//开启扫码模式
					// Scan mode is not entered without camera permission. The dialog sends the
					// user to settings and closes this screen.
					if (!hasCameraPermission()) {
						showPermissionDialog();
						return;
					}

					scanTypeText.setText("手动选择模式");
					if (operateType == 1) {
						titleText.setText(StringResourceIds.saomachuku);
					} else {
						titleText.setText(StringResourceIds.saomaruku);
					}
					scanMode = true;
					goodsAdapter.setCheckedOnly(scanMode);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
					// The 200dp top margin moves the list down to leave room for the camera
					// preview above it.
					params.topMargin = (int) getResources().getDimension(R.dimen.c200dp);
					recyclerView.setLayoutParams(params);

					// Opens the camera at once if surfaceCreated has already saved a holder;
					// otherwise it waits for the surface callback.
					setupCamera();
				}
			}
		});
	}
	
	/**
	 * Created on the first server code check and reused. Both handler cases close it.
	 */
	private WaitingPopup loadingDialog;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The scanner receivers ignore broadcasts unless this flag is set.
		resumed = true;

		// Applies the choice made in GoodsSelectActivity: the last checked candidate wins, and the
		// goods row with that id is checked and scrolled to the top. If no row has that id, the
		// list scrolls to position 0.
		if (selectedList != null) {
			String goodsId = "";
			for (int i = 0; i < selectedList.size(); i++) {
				if (selectedList.get(i).isChecked) {
					goodsId = selectedList.get(i).goodsId;
				}
			}
			if (!TextUtils.isEmpty(goodsId) && (goodsList != null)) {
				int clickPosition = 0;
				for (int i = 0; i < goodsList.size(); i++) {
					if (goodsList.get(i).id.equalsIgnoreCase(goodsId)) {
						goodsList.get(i).isChecked = true;
						clickPosition = i;
						break;
					}
				}

				goodsAdapter.notifyDataSetChanged();

				recyclerView.scrollToPosition(clickPosition);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(clickPosition, 0);
			}
		}
		// Every resume clears the empty-batch flag on all rows before redrawing.
		if (goodsList != null) {
			for (int i = 0; i < goodsList.size(); i++) {
				goodsList.get(i).isEmptyBatch = false;
			}
		}
		goodsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Handles one scanned code in one of three ways, depending on how many rows have that exact
	 * barcode (case-insensitive). clickPosition ends at the last matching row.
	 */
	void handleScanCode(String code) {

		List<StocktakeRecord2> codeList = new ArrayList<>();
		int clickPosition = 0;
		for (int i = 0; i < goodsList.size(); i++) {
			if (goodsList.get(i).barcode.equalsIgnoreCase(code)) {
				codeList.add(goodsList.get(i));
				clickPosition = i;
			}
		}
		// A single match is checked. Under the scan-only out-stock setting it also gains one unit,
		// capped at goodsNum and floored at 0. Example: actual "2", goods "3" gives 3; the next
		// scan gives 4, shows the toast and stays at 3.
		if (codeList.size() == 1) {
			codeList.get(0).isChecked = true;
			if (operateType == 1) {
				if (StorePrefs.getInstance().getOnlyScanOutCtrl().equalsIgnoreCase("1")) {
					//出库时，通过扫描选中多件
					double num = TextUtils.isEmpty(codeList.get(0).actualNum) ? 0 : Double.parseDouble(codeList.get(0).actualNum);
					double totalNum = TextUtils.isEmpty(codeList.get(0).goodsNum) ? 0 : Double.parseDouble(codeList.get(0).goodsNum);
					num = num + 1;
					if (num > totalNum) {
						Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过" + AndroidUtil.formatDouble(totalNum), Toast.LENGTH_SHORT).show();
						num = totalNum;
					}
					if (num <= 0) {
						num = 0;
					}
					codeList.get(0).actualNum = AndroidUtil.formatDouble(num);
				}
			}
			goodsAdapter.notifyDataSetChanged();

			recyclerView.scrollToPosition(clickPosition);
			LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
			manager.scrollToPositionWithOffset(clickPosition, 0);

		} else if (codeList.size() > 1) {
			selectedList = new ArrayList<>();
			for (int i = 0; i < codeList.size(); i++) {
				StocktakeItem item = new StocktakeItem();
				StocktakeRecord2 record = codeList.get(i);
				item.goodsId = record.id;
				item.goodsName = record.goodsName;
				item.barcode = record.barcode;
				item.specGoodsNumber = record.goodsNumber;
				item.specName = record.specName;
				selectedList.add(item);
			}
			GoodsSelectActivity.start(WaitGoodsSelectActivity.this, selectedList);
		} else {
			if (loadingDialog == null) {
				loadingDialog = new WaitingPopup(this);
			}
			loadingDialog.show();

			ArrayList<String> antiFakeCodes = new ArrayList<>();
			for (int i = 0; i < goodsList.size(); i++) {
				antiFakeCodes.addAll(goodsList.get(i).antiFakeCodes);
			}
			new ErpApi(this, handler, 1).checkProcessAntiFakeCode(orderId, code, antiFakeCodes);
		}
	}

	/**
	 * Receives server replies on the main thread. Replies that arrive after the screen is
	 * finishing or destroyed are dropped, so no views or popups are touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed()) {
				return;
			}
			switch (msg.what) {
				// Order detail reply. objJson becomes the returned "datas" so the confirm screen
				// gets the server's version. A "details" array rebuilds goodsList from scratch;
				// then the same remaining-quantity trimming as in initViews runs unless in return
				// mode.
				case 0: {
					if (loadingDialog != null) {
						loadingDialog.close();
					}
					HttpResult result = (HttpResult) msg.getData().getSerializable("result");
					if (result.isSuccess()) {
						JSONObject jsonObject = result.getJson();
						try {
							JSONObject datas = jsonObject.getJSONObject("datas");

							objJson = datas.toString();
							if (!datas.isNull("order_type_text")) {
								orderTypeText = datas.getString("order_type_text");
							}
							if (!datas.isNull("details")) {
								goodsList = new ArrayList<>();
								JSONArray array = datas.getJSONArray("details");
								for (int i = 0; i < array.length(); i++) {
									StocktakeRecord2 record = new StocktakeRecord2(array.getJSONObject(i));
									if (operateType == 1) {
										if (StorePrefs.getInstance().getOnlyScanOutCtrl().equalsIgnoreCase("1")) {
											//出库扫码控制开启时，默认本次出库数量为0
											record.actualNum = "0";
										}
									}
									goodsList.add(record);
								}
							}
							if (!isReturn) {
								if (goodsList != null) {
									for (int i = goodsList.size() - 1; i >= 0; i--) {
										StocktakeRecord2 record = goodsList.get(i);

										double goodsNum = 0;
										if (!TextUtils.isEmpty(record.goodsNum)) {
											goodsNum = Double.parseDouble(record.goodsNum);
										}
										double processNum = 0;
										if (!TextUtils.isEmpty(record.processNum)) {
											processNum = Double.parseDouble(record.processNum);
										}

										double num = goodsNum - processNum;
										if (num <= 0) {
											goodsList.remove(i);
										} else {
											record.goodsNum = num + "";
											record.actualNum = AndroidUtil.formatDecimalString(record.goodsNum);
										}
									}
								}
							}
							goodsAdapter.setGoods(goodsList);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(WaitGoodsSelectActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(WaitGoodsSelectActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
				// Anti-fake code reply: only the first code_list entry is used. A "result" of
				// "200" means the code maps to a goods id, SKU id and unit id, with translated_num
				// giving its quantity in base units.
				case 1: {
					if (loadingDialog != null) {
						loadingDialog.close();
					}
					HttpResult result = (HttpResult) msg.getData().getSerializable("result");
					if (result.isSuccess()) {
						JSONObject jsonObject = result.getJson();
						try {
							JSONObject object = jsonObject.getJSONObject("datas").getJSONArray("code_list").getJSONObject(0);
							if ("200".equalsIgnoreCase(object.getString("result"))) {
								String goods_id = object.getString("goods_id");
								String sku_id = object.getString("sku_id");
								String goods_units_id = object.getString("goods_units_id");
								double translated_num = object.getDouble("translated_num");

								// First tries rows with the same goods, SKU and unit, where each
								// code adds exactly one unit.
								List<StocktakeRecord2> codeList = new ArrayList<>();
								int clickPosition = 0;
								for (int i = 0; i < goodsList.size(); i++) {
									if (goodsList.get(i).goodsId.equalsIgnoreCase(goods_id) && goodsList.get(i).specId.equalsIgnoreCase(sku_id) && goodsList.get(i).goodsUnitId.equalsIgnoreCase(goods_units_id)) {
										codeList.add(goodsList.get(i));
										clickPosition = i;
									}
								}
								// First scan on an unchecked row resets its quantity to 0 and
								// checks it. A scan that would exceed goodsNum is rejected with a
								// toast, and the code is not recorded. Example: goods "5", actual
								// "5" means rejected.
								if (codeList.size() == 1) {
									if (!codeList.get(0).isChecked) {
										codeList.get(0).actualNum = "0";
										codeList.get(0).isChecked = true;
									}
									double num = TextUtils.isEmpty(codeList.get(0).actualNum) ? 0 : Double.parseDouble(codeList.get(0).actualNum);
									double totalNum = TextUtils.isEmpty(codeList.get(0).goodsNum) ? 0 : Double.parseDouble(codeList.get(0).goodsNum);
									if (num + 1 <= totalNum) {
										num = num + 1;
										if (num <= 0) {
											num = 0;
										}
									} else {
										//不能超出
										Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过" + AndroidUtil.formatDouble(totalNum), Toast.LENGTH_SHORT).show();
										return;
									}
									codeList.get(0).actualNum = AndroidUtil.formatDouble(num);

									// Stored codes are sent with the next server check. The raw
									// reply is kept per row, and unchecking a row clears both
									// lists.
									String antiFake_code = object.getString("code");
									codeList.get(0).antiFakeCodes.add(antiFake_code);
									codeList.get(0).pendingCodes.add(object.toString());

									goodsAdapter.notifyDataSetChanged();

									recyclerView.scrollToPosition(clickPosition);
									LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
									manager.scrollToPositionWithOffset(clickPosition, 0);
								} else if (codeList.size() > 1) {//同一商品同一单位有多条记录时，第一条满了再加到第二条
									if (!codeList.get(0).isChecked) {
										codeList.get(0).actualNum = "0";
										codeList.get(0).isChecked = true;
									}
									double currentNum = 0;
									if (!TextUtils.isEmpty(codeList.get(0).actualNum)) {
										currentNum = Double.parseDouble(codeList.get(0).actualNum);
									}
									double totalNum = 0;
									if (!TextUtils.isEmpty(codeList.get(0).goodsNum)) {
										totalNum = Double.parseDouble(codeList.get(0).goodsNum);
									}
									currentNum = currentNum + 1;
									int index = 0;
									if (currentNum > totalNum) {
										if (codeList.size() - 1 <= 0) {
											//不能超出
											Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过" + AndroidUtil.formatDouble(totalNum), Toast.LENGTH_SHORT).show();
											return;
										}
										if (!codeList.get(1).isChecked) {
											codeList.get(1).actualNum = "0";
											codeList.get(1).isChecked = true;
										}
										double nextNum = 0;
										if (!TextUtils.isEmpty(codeList.get(1).actualNum)) {
											nextNum = Double.parseDouble(codeList.get(1).actualNum);
										}
										double nextTotalNum = 0;
										if (!TextUtils.isEmpty(codeList.get(1).goodsNum)) {
											nextTotalNum = Double.parseDouble(codeList.get(1).goodsNum);
										}
										currentNum = nextNum + 1;
										if (currentNum > nextTotalNum) {
											//不能超出
											Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过" + AndroidUtil.formatDouble(nextTotalNum), Toast.LENGTH_SHORT).show();
											return;
										}
										index = 1;
									}
									// index is 0 unless the first row was full, in which case
									// currentNum already holds the second row's new value.
									currentNum = currentNum <= 0 ? 0 : currentNum;
									codeList.get(index).actualNum = AndroidUtil.formatDouble(currentNum);

									String antiFake_code = object.getString("code");
									codeList.get(index).antiFakeCodes.add(antiFake_code);
									codeList.get(index).pendingCodes.add(object.toString());

									goodsAdapter.notifyDataSetChanged();

									recyclerView.scrollToPosition(clickPosition);
									LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
									manager.scrollToPositionWithOffset(clickPosition, 0);
								} else {//单位不同时按商品和规格匹配，数量按基础单位换算
									List<StocktakeRecord2> specList = new ArrayList<>();
									int specPosition = 0;
									for (int i = 0; i < goodsList.size(); i++) {
										if (goodsList.get(i).goodsId.equalsIgnoreCase(goods_id) && goodsList.get(i).specId.equalsIgnoreCase(sku_id)) {
											specList.add(goodsList.get(i));
											specPosition = i;
										}
									}
									if (specList.size() == 1) {
										if (!specList.get(0).isChecked) {
											specList.get(0).actualNum = "0";
											specList.get(0).isChecked = true;
										}

										double multiple = 1;
										if (!object.isNull("goods")) {
											JSONObject goodsObject = object.getJSONObject("goods");
											if (!goodsObject.isNull("auxiliary_units")) {
												JSONArray array = goodsObject.getJSONArray("auxiliary_units");
												for (int j = 0; j < array.length(); j++) {
													JSONObject auxiliaryUnit = array.getJSONObject(j);
													if (specList.get(0).goodsUnitId.equalsIgnoreCase(auxiliaryUnit.getString("id"))) {
														multiple = auxiliaryUnit.getDouble("translated");
													}
												}
											}
										}
										double num = 0;
										if (!TextUtils.isEmpty(specList.get(0).actualNum)) {
											num = Double.parseDouble(specList.get(0).actualNum) * multiple;
										}
										double totalNum = 0;
										if (!TextUtils.isEmpty(specList.get(0).goodsNum)) {
											totalNum = Double.parseDouble(specList.get(0).goodsNum) * multiple;
										}
										// Example: row unit factor 12, actual 1, goods 2 gives 12
										// and 24 in base units. A code worth 12 makes 24, which is
										// allowed, so actual becomes 24 / 12 = 2. A code worth 1
										// makes 13 / 12, which is stored as formatted by
										// formatDouble.
										num = num + translated_num;
										if (num > totalNum) {
											//不能超出
											Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过基础单位数量" + AndroidUtil.formatDouble(totalNum), Toast.LENGTH_SHORT).show();
											return;
										}
										num = num <= 0 ? 0 : num;
										specList.get(0).actualNum = AndroidUtil.formatDouble(num * 1.0 / multiple);

										String antiFake_code = object.getString("code");
										specList.get(0).antiFakeCodes.add(antiFake_code);
										specList.get(0).pendingCodes.add(object.toString());

										goodsAdapter.notifyDataSetChanged();

										recyclerView.scrollToPosition(specPosition);
										LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
										manager.scrollToPositionWithOffset(specPosition, 0);
									} else if (specList.size() > 1) {
										if (!specList.get(0).isChecked) {
											specList.get(0).actualNum = "0";
											specList.get(0).isChecked = true;
										}

										double multiple = 1;
										if (!object.isNull("goods")) {
											JSONObject goodsObject = object.getJSONObject("goods");
											if (!goodsObject.isNull("auxiliary_units")) {
												JSONArray array = goodsObject.getJSONArray("auxiliary_units");
												for (int j = 0; j < array.length(); j++) {
													JSONObject auxiliaryUnit = array.getJSONObject(j);
													if (specList.get(0).goodsUnitId.equalsIgnoreCase(auxiliaryUnit.getString("id"))) {
														multiple = auxiliaryUnit.getDouble("translated");
													}
												}
											}
										}
										double num = 0;
										if (!TextUtils.isEmpty(specList.get(0).actualNum)) {
											num = Double.parseDouble(specList.get(0).actualNum) * multiple;
										}
										double totalNum = 0;
										if (!TextUtils.isEmpty(specList.get(0).goodsNum)) {
											totalNum = Double.parseDouble(specList.get(0).goodsNum) * multiple;
										}
										num = num + translated_num;
										int index = 0;
										if (num > totalNum) {
											if (specList.size() - 1 <= 0) {
												//不能超出
												Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过基础单位数量" + AndroidUtil.formatDouble(totalNum), Toast.LENGTH_SHORT).show();
												return;
											}
											if (!specList.get(1).isChecked) {
												specList.get(1).actualNum = "0";
												specList.get(1).isChecked = true;
											}

											multiple = 1;
											if (!object.isNull("goods")) {
												JSONObject goodsObject = object.getJSONObject("goods");
												if (!goodsObject.isNull("auxiliary_units")) {
													JSONArray array = goodsObject.getJSONArray("auxiliary_units");
													for (int j = 0; j < array.length(); j++) {
														JSONObject auxiliaryUnit = array.getJSONObject(j);
														if (specList.get(1).goodsUnitId.equalsIgnoreCase(auxiliaryUnit.getString("id"))) {
															multiple = auxiliaryUnit.getDouble("translated");
														}
													}
												}
											}
											double nextNum = 0;
											if (!TextUtils.isEmpty(specList.get(1).actualNum)) {
												nextNum = Double.parseDouble(specList.get(1).actualNum) * multiple;
											}
											double nextTotalNum = 0;
											if (!TextUtils.isEmpty(specList.get(1).goodsNum)) {
												nextTotalNum = Double.parseDouble(specList.get(1).goodsNum) * multiple;
											}
											// num now holds the second row's base-unit total, and
											// index moves to that row.
											num = nextNum + translated_num;
											if (num > nextTotalNum) {
												//不能超出
												Toast.makeText(WaitGoodsSelectActivity.this, "最大不能超过基础单位数量" + AndroidUtil.formatDouble(nextTotalNum), Toast.LENGTH_SHORT).show();
												return;
											}
											index = 1;
										}
										if (num <= 0) {
											num = 0;
										}
										Log.e("zhangsan 250510", "num = " + num + "  translated = " + multiple);
										double actualNum = num * 1.0 / multiple;
										Log.e("zhangsan 250510", "1.0 * num / translated = " + actualNum);
										Log.e("zhangsan 250510", "formatSave2zero = " + AndroidUtil.formatDouble(actualNum));
										specList.get(index).actualNum = AndroidUtil.formatDouble(actualNum);

										String antiFake_code = object.getString("code");
										specList.get(index).antiFakeCodes.add(antiFake_code);
										specList.get(index).pendingCodes.add(object.toString());

										goodsAdapter.notifyDataSetChanged();

										recyclerView.scrollToPosition(specPosition);
										LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
										manager.scrollToPositionWithOffset(specPosition, 0);
									} else {
										// The server knew the goods, but no row of this order has
										// that goods and SKU.
										Toast.makeText(WaitGoodsSelectActivity.this, "未找到该商品！", Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								// Any other result code shows the server's "msg" in a popup, or a
								// generic not-found message with the raw entry.
								if (!object.isNull("msg")) {
									new EditConfirmPopup(WaitGoodsSelectActivity.this, object.getString("msg"), "", true, null);
								} else {
									new EditConfirmPopup(WaitGoodsSelectActivity.this, "找不到该码", object.toString(), true, null);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(WaitGoodsSelectActivity.this, "找不到该码：" + e.toString(), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(WaitGoodsSelectActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Leaving needs confirmation. The dialog cannot be dismissed by tapping outside, and only "是"
	 * calls the real back handling.
	 */
	@Override
	public void onBackPressed() {
		String msg = "是否取消入库？";
		if (operateType == 1) {
			msg = "是否取消出库？";
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				WaitGoodsSelectActivity.super.onBackPressed();
			}
		});

		alert.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.create().show();
    }
	
	@Override
	public void onClick(View v) {
		// The on-screen back button repeats the onBackPressed dialog and leaves the same way.
		if (v.getId() == IdResources.back_bt) {
			String msg = "是否取消入库？";
			if (operateType == 1) {
				msg = "是否取消出库？";
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(msg);
			alert.setCancelable(false);
			alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					WaitGoodsSelectActivity.super.onBackPressed();
				}
			});

			alert.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.create().show();
			return;
		}
		// If every row is checked, all are unchecked; otherwise all are checked. Unlike
		// toggleGoodsSelected, this keeps collected codes.
		if (v.getId() == IdResources.select_all_bt) {//全选
			boolean isSelectAll = true;
			for (int i = 0; i < goodsList.size(); i++) {
				if (!goodsList.get(i).isChecked) {
					isSelectAll = false;
					break;
				}
			}
			for (int i = 0; i < goodsList.size(); i++) {
				goodsList.get(i).isChecked = !isSelectAll;
			}
			goodsAdapter.notifyDataSetChanged();
			return;
		}
		// In normal mode at least one row must be checked; the checked rows, the order JSON and
		// the full list go to the confirm screen. In return mode the edits already live in the
		// caller's records, so the screen only finishes.
		if (v.getId() == IdResources.sure_bt) {
			if (!isReturn) {
				List<StocktakeRecord2> selected = new ArrayList<>();
				for (int i = 0; i < goodsList.size(); i++) {
					if (goodsList.get(i).isChecked) {
						selected.add(goodsList.get(i));
					}
				}
				if (selected.size() == 0) {
					Toast.makeText(this, (operateType == 1) ? StringResourceIds.qxzcksp : StringResourceIds.qxzrksp, Toast.LENGTH_SHORT).show();
					return;
				}
				WaitConfirmActivity.start(this, selected, objJson, operateType, goodsList, orderTypeText);
			}
			finish();
		}
	}

	/**
	 * Unchecking discards the codes collected for the row so they can be scanned again. An
	 * out-of-range position only redraws the list.
	 */
	private void toggleGoodsSelected(int position) {
		if (goodsList.size() > position) {
			if (goodsList.get(position).isChecked) {
				goodsList.get(position).isChecked = false;
				//取消选中时清空已扫描的码
				goodsList.get(position).antiFakeCodes.clear();
				goodsList.get(position).pendingCodes.clear();
			} else {
				goodsList.get(position).isChecked = true;
			}
		}
		goodsAdapter.notifyDataSetChanged();
	}

	private ScanResultReceiver scanResultReceiver;

	/**
	 * Scanner broadcast receiver. It reads the "data" extra and falls back to "code".
	 */
	class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!resumed) {//对于非前台的Activity，不接收此扫码广播
				return;
			}
			// Repeats within the interval checked by DeviceUtils.isRapidRepeat are dropped.
			if (DeviceUtils.isRapidRepeat()) {
				return;
			}
			String resault = intent.getStringExtra("data");
			if (TextUtils.isEmpty(resault)) {
				resault = intent.getStringExtra("code");
			}
			if (TextUtils.isEmpty(resault)) {
				Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// Keeps only the text before any "{" and the first line break. Example: "ABC123\r\n"
			// becomes "ABC123".
			if (resault.contains("{")) {
				resault = resault.substring(0, resault.indexOf("{"));
			}
			if (resault.contains("\r\n")) {
				resault = resault.substring(0, resault.indexOf("\r\n"));
			}
			if (resault.contains("\r")) {
				resault = resault.substring(0, resault.indexOf("\r"));
			}
			if (resault.contains("\n")) {
				resault = resault.substring(0, resault.indexOf("\n"));
			}
			String code = resault;

			handleScanCode(code);
		}
	}

	private boolean resumed;//当前Activity是否处于前台运行状态

	/**
	 * Receiver for the decode-data broadcast, which carries the code in "barcode_string". A
	 * missing extra is ignored silently, and the same trimming as ScanResultReceiver follows.
	 */
	private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!resumed) {//对于非前台的Activity，不接收此扫码广播
				return;
			}
			if (DeviceUtils.isRapidRepeat()) {
				return;
			}
			String resault = intent.getStringExtra("barcode_string");
			if (resault == null) {
				return;
			}
			if (resault.contains("{")) {
				resault = resault.substring(0, resault.indexOf("{"));
			}
			if (resault.contains("\r\n")) {
				resault = resault.substring(0, resault.indexOf("\r\n"));
			}
			if (resault.contains("\r")) {
				resault = resault.substring(0, resault.indexOf("\r"));
			}
			if (resault.contains("\n")) {
				resault = resault.substring(0, resault.indexOf("\n"));
			}
			String code = resault;

			handleScanCode(code);
		}
	};
	
	private TextView showCodeText;

	/**
	 * Non-null only while the camera is decoding. getHandler exposes it, and onPause and leaving
	 * scan mode clear it.
	 */
	private CaptureHandler captureHandler;
	/**
	 * Both stay null, and are passed that way to every CaptureHandler created here.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Prevents a repeated surfaceCreated from opening the camera twice. surfaceDestroyed clears
	 * it.
	 */
	private boolean hasSurface;
	private boolean scanMode;

	private TextView scanTypeText;

	/**
	 * On first use it initialises CameraManager and finds the preview view. Later calls reuse
	 * them. A saved holder means the surface already exists, so the camera opens immediately.
	 */
	private void setupCamera() {
		if (previewView == null) {
			CameraManager.init(getApplicationContext());
			previewView = (SurfaceView) findViewById(IdResources.preview_view);
		}

		SurfaceHolder surfaceHolder = this.surfaceHolder;
		if (surfaceHolder != null) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder = previewView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
	}

	/**
	 * When scan mode is off, the holder is only saved so that switching scan mode on can open the
	 * camera without waiting for another surface callback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (hasSurface) {
			return;
		}
		hasSurface = true;
		if (scanMode) {
			initCamera(holder);
		} else {
			this.surfaceHolder = holder;
		}
	}

	/**
	 * 初始化camera
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Checked again here because setupCamera can reach this method without the toggle's
		// permission check.
		if (!hasCameraPermission()) {
			showPermissionDialog();
			return;
		}
		// If the camera cannot be opened, no CaptureHandler is created and scanning stays idle
		// without a message.
		try {
			CameraManager.getInstance().openDriver(surfaceHolder);// 打开摄像头
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Lets the next surfaceCreated run again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
	}

	/**
	 * Camera decode result. An empty text only shows a toast and does not restart recognition.
	 */
	@Override
	public void onScanResult(Result result, Bitmap barcode) {
		String resultString = result.getText();
		result.getBarcodeFormat().toString();
		if (resultString.equals("")) {
			Toast.makeText(this, "扫描结果为空", Toast.LENGTH_SHORT).show();
		} else {
			showCodeText.setText(resultString);
			handleScanCode(resultString);
			//2秒后清空显示并重新开始识别
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCodeText.setText("");
					if (!scanMode || !resumed) {
						return;
					}
					if (captureHandler != null) {
						captureHandler.quitSynchronously();
					}
					captureHandler = new CaptureHandler(WaitGoodsSelectActivity.this, decodeFormats,
							characterSet);
				}
			}, 2000L);
		}
	}

	/**
	 * Returns the camera decode handler, which is null whenever the camera is not running.
	 */
	@Override
	public Handler getHandler() {
		return captureHandler;
	}

	private SurfaceView previewView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Releases the camera and stops decoding whenever the screen leaves the foreground. resumed is
	 * cleared last, so scanner broadcasts are ignored until onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		if (previewView != null) {
			CameraManager.getInstance().closeDriver();
		}
		resumed = false;
	}

	/**
	 * Uses checkCallingOrSelfPermission for the CAMERA permission.
	 */
	private boolean hasCameraPermission() {
		int res = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
		boolean camera = (res == PackageManager.PERMISSION_GRANTED);
		return camera;
	}

	/**
	 * The confirm button first tries a vendor-specific permission editor. If that activity cannot
	 * be started, it opens the standard app-details settings page. In both cases this screen is
	 * then finished.
	 */
	public void showPermissionDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "没有权限通知", 1);
		dialog.setMessage("拍照和录像权限被禁用，请检查权限设置");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();

				PackageManager pm = getPackageManager();
				PackageInfo info = null;
				try {
					info = pm.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
				intent.putExtra("extra_package_uid", info.applicationInfo.uid);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Uri packageURI = Uri.parse("package:" + getPackageName());
					Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivity(details);
				}

				finish();
			}
		}, "确定");
		dialog.show();
	}
}
