/*
 * Shows an inbound or outbound order for confirmation and submits it through
 * ErpApi.addProcessOrder. The caller passes the chosen rows and the full goods list through static
 * fields set in start. The order JSON, the type (0 inbound, 1 outbound) and a type label come in
 * as intent extras. onCreate reads the extras and fills the header, and onResume rebuilds the
 * goods rows from allGoodsList each time the screen returns. The submit button builds the request
 * JSON from the header views and goodsList, and resultHandler closes the screen when the reply
 * succeeds. Outbound orders also carry delivery choices taken from StocktakeMainActivity's static
 * lists.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeRecord2;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.LabelNumberPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.WaitingPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitConfirmActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout backLayout;
	private TextView titleTv;
	private TextView sureBtn;
	private TextView selectButton;
	private TextView orderIdBtn;
	private TextView orderSnTv;
	private TextView depotTv;
	private TextView depotNameTv;
	private TextView supplierNameTv;
	private TextView orderTimeTv;
	private EditText remarkEt;
	private LinearLayout goodsListLl;
	
	private LinearLayout outboundLl;
	private RelativeLayout pickupRl;
	private TextView pickupIdTv;
	private LinearLayout deliveryLl;
	private TextView productNameTv;
	private LinearLayout detailLl;
	private ImageView arrowIv;
	private TextView deliveryTypeTv;
	private EditText deliveryCompanyEt;
	private EditText deliverySnEt;
	
	
	/**
	 * Static, so every instance shares them; start must set them before the activity is created.
	 * onDestroy clears goodsList but leaves allGoodsList.
	 */
	private static List<StocktakeRecord2> goodsList;
	private static List<StocktakeRecord2> allGoodsList;
	
	private int orderType = 0;//0-入库，1-出库
	private String orderJson;
	/**
	 * Seconds since the epoch. It starts at the current time in onCreate and changes only through
	 * the date picker.
	 */
	private int orderTime;
	private String orderTypeText;
	
	/**
	 * Recomputed on each refreshGoodsList. It is set only when an inbound row shows an expired
	 * batch, and it switches the submit prompt to an expiry warning.
	 */
	private boolean hasExpiredBatch;//是否有过期批次
	
	/**
	 * True from sending the request until resultHandler gets the reply; while set, the submit
	 * button only shows a toast.
	 */
	private boolean submitting;
	
	private SelectPopup deliveryTypeSelector;
	private SelectPopup pickupSelector;
	private WaitingPopup loadingDialog;
	
	/**
	 * @param type 0为入库、1为出库
	 */
	public static void start(Context context, List<StocktakeRecord2> list, String objStr, int type, List<StocktakeRecord2> fullList, String orderTypeText) {
		// The lists are stored before the intent is sent, so they are in place when onCreate and
		// onResume run.
		goodsList = list;
		allGoodsList = fullList;

		Intent intent = new Intent(context, WaitConfirmActivity.class);
		intent.putExtra("obj", objStr);
		intent.putExtra("type", type);
		intent.putExtra("order_type_text", orderTypeText);
		context.startActivity(intent);
	}
	
	
	private void initViews() {
		backLayout = (RelativeLayout) findViewById(IdResources.back_bt);
		backLayout.setOnClickListener(this);

		titleTv = (TextView) findViewById(IdResources.title_tv);
		
		selectButton = (TextView) findViewById(IdResources.select_bt);
		selectButton.setOnClickListener(this);

		sureBtn = (TextView) findViewById(IdResources.sure_bt);
		sureBtn.setOnClickListener(this);
		
		LinearLayout bottomLl = (LinearLayout) findViewById(IdResources.xxxx_dibu);

		orderIdBtn = (TextView) findViewById(IdResources.order_id_bt);
		orderIdBtn.setOnClickListener(this);
		orderSnTv = (TextView) findViewById(IdResources.order_sn);
		depotTv = (TextView) findViewById(IdResources.cangku_tv);
		depotNameTv = (TextView) findViewById(IdResources.depot_name);
		supplierNameTv = (TextView) findViewById(IdResources.supplier_name);
		orderTimeTv = (TextView) findViewById(IdResources.order_time_select);
		orderTimeTv.setOnClickListener(this);
		TextView selectedTv = (TextView) findViewById(IdResources.yixuan_zhong_tv);
		goodsListLl = (LinearLayout) findViewById(IdResources.goods_list_ll);
		remarkEt = (EditText) findViewById(IdResources.remark_et);

		productNameTv = (TextView) findViewById(IdResources.shangpin_name_tv);
		detailLl = (LinearLayout) findViewById(IdResources.detail_ll);
		arrowIv = (ImageView) findViewById(IdResources.jiantou_iv);
		// Each header field is filled only when its key exists and is not JSON null. If orderJson
		// cannot be parsed, all four keep their layout text.
		try {
			JSONObject tmp = new JSONObject(orderJson);
			if (!tmp.isNull("order_id")) {
				orderIdBtn.setText(tmp.getString("order_id"));
			}
			if (!tmp.isNull("order_sn")) {
				orderSnTv.setText(tmp.getString("order_sn"));
			}
			if (!tmp.isNull("depot_name")) {
				depotNameTv.setText(tmp.getString("depot_name"));
			}
			if (!tmp.isNull("supplier_name")) {
				supplierNameTv.setText(tmp.getString("supplier_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// orderTime holds seconds, so it is multiplied by 1000L to give milliseconds; the long
		// literal keeps the product from overflowing int.
		orderTimeTv.setText(DateUtil.formatMillis("", orderTime * 1000L));

		deliveryTypeTv = (TextView) findViewById(IdResources.delivery_type_select);
		deliveryTypeTv.setOnClickListener(this);
		deliveryCompanyEt = (EditText) findViewById(IdResources.delivery_company);
		deliverySnEt = (EditText) findViewById(IdResources.delivery_sn);
		deliveryLl = (LinearLayout) findViewById(IdResources.wuliupeisong_ll);

		pickupIdTv = (TextView) findViewById(IdResources.delivery_pickup_id_select);
		pickupIdTv.setOnClickListener(this);
		pickupRl = (RelativeLayout) findViewById(IdResources.maijiaziti_rl);
		
		outboundLl = (LinearLayout) findViewById(IdResources.chukudan_ll);
		// Only outbound orders change the titles and show the outbound section; inbound orders
		// keep the layout texts.
		if (orderType == 1) {// 1为出库
			titleTv.setText(StringResourceIds.xzckd);
			depotTv.setText(StringResourceIds.chukucangkum);
			productNameTv.setText(StringResourceIds.chukushangpin);
			outboundLl.setVisibility(View.VISIBLE);
			sureBtn.setText(StringResourceIds.quedingchuku);
		}
		// The pickup point and delivery type are preselected from StocktakeMainActivity's shared
		// lists when the stored index lies inside the list. The id goes into the view tag, which
		// submission reads, and the name into its text.
		if (StocktakeMainActivity.depotPickupList.size() > StocktakeMainActivity.depotPickupIndex) {
			pickupIdTv.setTag(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getId());
			pickupIdTv.setText(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getName());
		}
		if (StocktakeMainActivity.deliveryTypeList.size() > StocktakeMainActivity.deliveryTypeIndex) {
			deliveryTypeTv.setTag(StocktakeMainActivity.deliveryTypeList.get(StocktakeMainActivity.deliveryTypeIndex).getId());
			deliveryTypeTv.setText(StocktakeMainActivity.deliveryTypeList.get(StocktakeMainActivity.deliveryTypeIndex).getName());
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen is finishing or destroyed are dropped.
			if (isFinishing() || isDestroyed()) {
				return;
			}

			// 0 is the code passed to ErpApi when submitting.
			if (0 == msg.what) {
				submitting = false;
				if (loadingDialog != null) {
					loadingDialog.close();
				}
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				// submitting is already reset at this point, so after a failure the user can
				// submit again.
				if (result.isSuccess()) {
					finish();
				} else {
					Toast.makeText(WaitConfirmActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();

				}
			}
		}
	};

	/**
	 * Rebuilds every row view from scratch; it runs on each onResume.
	 */
	private void refreshGoodsList() {
		hasExpiredBatch = false;
		
		goodsListLl.removeAllViews();

		// When a full list exists, goodsList becomes a new list of its checked items. Items
		// flagged isEmptyBatch are first unchecked, unflagged and cleared of their codes, so they
		// drop out. For example, with A checked, B checked but isEmptyBatch, and C unchecked, only
		// A is kept.
		if (allGoodsList != null) {
			goodsList = new ArrayList<StocktakeRecord2>();
			for (int p = 0; p < allGoodsList.size(); p++) {
				if (allGoodsList.get(p).isEmptyBatch) {
					allGoodsList.get(p).isChecked = false;
					allGoodsList.get(p).isEmptyBatch = false;

					allGoodsList.get(p).antiFakeCodes.clear();
					allGoodsList.get(p).pendingCodes.clear();
				}
				if (allGoodsList.get(p).isChecked) {
					goodsList.add(allGoodsList.get(p));
				}
			}
		}
		// Removes at most the first isEmptyBatch row, and never the last remaining one. After the
		// rebuild above no item carries the flag, so this acts only when goodsList came straight
		// from start with no full list.
		for (int p = 0; p < goodsList.size(); p++) {
			if (goodsList.get(p).isEmptyBatch) {
				if (goodsList.size() == 1) {
					Toast.makeText(this, "只剩下一个商品无法删除", Toast.LENGTH_SHORT).show();
				} else {
					goodsList.remove(p);
				}
				break;
			}
		}
		
		for (int i = 0; i < goodsList.size(); i++) {
			StocktakeRecord2 item = goodsList.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.item_goods_wait_confirm, null);

			TextView shangPin = (TextView) view.findViewById(IdResources.goods_name);
			shangPin.setText(item.goodsName);

			if (!TextUtils.isEmpty(item.specName)) {
				TextView spuBoat = (TextView) view.findViewById(IdResources.spec_name);
				spuBoat.setText(item.specName);
			} else {
				view.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
			}
			
			// Outbound rows relabel the quantity caption.
			if(orderType == 1) {
				TextView goodsNumberTv = (TextView) view.findViewById(IdResources.num_name1);
				goodsNumberTv.setText(StringResourceIds.chukushuliangk);
			}
			TextView goodsNumberTv = (TextView) view.findViewById(IdResources.goods_number);
			goodsNumberTv.setText(item.goodsNumber);

			TextView baseUnitName1Tv = (TextView) view.findViewById(IdResources.base_unit_name1);
			baseUnitName1Tv.setText(item.goodsUnitName);
			TextView actualNumTv = (TextView) view.findViewById(IdResources.actual_num);
			actualNumTv.setText(AndroidUtil.formatDecimalString(item.actualNum));

			// The row itself gets an empty listener; the goods detail opens only from the
			// view_click area.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			RelativeLayout viewClick = (RelativeLayout) view.findViewById(IdResources.view_click);
			viewClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoodsDetailWaitActivity.start(WaitConfirmActivity.this, item, orderType, orderTypeText);
				}
			});

			LinearLayout batchLl = (LinearLayout) view.findViewById(IdResources.batch_ll);
			// Batch information is shown only when shelfLifeCtrl is "1".
			if (item.shelfLifeCtrl.equalsIgnoreCase("1")) {
				batchLl.setVisibility(View.VISIBLE);
				TextView batch = (TextView) view.findViewById(IdResources.batch);
				batch.setText(item.batch);
				// Expired batches are marked red, and set hasExpiredBatch, only on inbound orders.
				if (orderType < 1) {//只有入库单需要该警告
					if (item.isExpired) {//过期
						batch.setTextColor(Color.RED);
						hasExpiredBatch = true;
					}
				}
			} else {
				batchLl.setVisibility(View.GONE);
			}

			// The label button appears only when the item has anti-fake codes; a new popup is
			// built on each tap.
			if (item.antiFakeCodes.size() > 0) {
				TextView lookLable = (TextView) view.findViewById(IdResources.look_lable_tv);
				lookLable.setVisibility(View.VISIBLE);
				lookLable.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LabelNumberPopup popup = new LabelNumberPopup(WaitConfirmActivity.this, item);
					}
				});
			}

			goodsListLl.addView(view);
		}

	}

	@Override
	public void onBackPressed() {
		String str = null;
		if (orderType == 1) {
			str = "是否取消出库？";
		} else {
			str = "是否取消入库？";
		}
		// The question cannot be dismissed by tapping outside. Yes runs the normal back handling,
		// which closes the screen; No leaves it open.
		AlertDialog.Builder builder = new AlertDialog.Builder(WaitConfirmActivity.this);
		builder.setMessage(str);
		builder.setCancelable(false);
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WaitConfirmActivity.super.onBackPressed();
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == IdResources.back_bt) {
			// The title-bar back button goes through the same confirmation.
			WaitConfirmActivity.this.onBackPressed();
		} else if (view.getId() == IdResources.select_bt) {
			// The selection screen receives the shared full list; onResume rebuilds the rows from
			// it when this screen returns.
			WaitGoodsSelectActivity.startForReturn(this, allGoodsList, orderType, orderJson, true);
		} else if (view.getId() == IdResources.sure_bt) {
			// Blocks a second submit while a request is pending.
			if(submitting) {
				Toast.makeText(this, "正在提交表单中，请稍后", Toast.LENGTH_LONG).show();
				return;
			}
			
			String tipText;
			if (hasExpiredBatch) {
				tipText = "标红批次已到期，是否继续入库？";
			} else {
				tipText = "确定提交表单？";
			}
			// The request is built and sent only after the user confirms in the popup.
			new EditConfirmPopup(WaitConfirmActivity.this, tipText, "保存成功后不可更改！", new ActionCallback() {
				@Override
				public void onAction() {
					JSONObject json = new JSONObject();
					try {
						json.put("order_id", orderIdBtn.getText().toString());
						// order_time is sent as the displayed date text, not as the seconds in
						// orderTime.
						json.put("order_time", orderTimeTv.getText().toString());
						json.put("remark", remarkEt.getText().toString());
						JSONArray array = new JSONArray();
						// Only the rows currently shown, those in goodsList, are sent under
						// details_wait.
						for (int i = 0; i < goodsList.size(); i++) {
							array.put(goodsList.get(i).toJson());
						}
						json.put("details_wait", array);

						// Outbound orders add the delivery type and pickup ids from the view tags,
						// plus the typed carrier and tracking number.
						if (orderType == 1) {
							json.put("delivery_type", (String) deliveryTypeTv.getTag());
							json.put("delivery_pickup_id", (String) pickupIdTv.getTag());
							json.put("delivery_company", deliveryCompanyEt.getText().toString());
							json.put("delivery_sn", deliverySnEt.getText().toString());
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(WaitConfirmActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					}
					// The waiting popup is created once and reused for later submits.
					if(loadingDialog == null) {
						loadingDialog = new WaitingPopup(WaitConfirmActivity.this);
					}
					loadingDialog.show();
					submitting = true;
					
					new ErpApi(WaitConfirmActivity.this, resultHandler, 0).addProcessOrder(json.toString());
				}

			});

		} else if (view.getId() == IdResources.order_id_bt) {
			// Toggles the order details and flips the arrow icon.
			if (detailLl.getVisibility() == View.GONE) {
				detailLl.setVisibility(View.VISIBLE);
				arrowIv.setBackgroundResource(R.drawable.jiantou_xiangshang);
			} else {
				detailLl.setVisibility(View.GONE);
				arrowIv.setBackgroundResource(R.drawable.jiantou_xiangxia);
			}
		} else if (view.getId() == IdResources.order_time_select) {
			// The picker opens at the current orderTime; its callback keeps the text and the
			// seconds in step.
			DatePickerDialog2 dpd = new DatePickerDialog2(WaitConfirmActivity.this, orderTime, 0, new DatePickerDialog2.OnDatePickedListener() {
				@Override
				public void onDatePicked(String dateStr, int timeSeconds) {
					orderTimeTv.setText(dateStr);
					orderTime = timeSeconds;
				}
			});
			dpd.show("yyyy-MM-dd HH:mm:ss");
		} else if (view.getId() == IdResources.delivery_type_select) {
			// The selector is built once with the index stored at that moment; later taps reuse
			// it.
			if (deliveryTypeSelector == null) {
				deliveryTypeSelector = new SelectPopup(this, "", StocktakeMainActivity.deliveryTypeList, StocktakeMainActivity.deliveryTypeIndex, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						deliveryTypeTv.setText(node.getName());
						deliveryTypeTv.setTag(node.getId());

						
						// Type ids "1" and "2" show the carrier fields and hide the pickup choice;
						// any other id does the reverse.
						if ("1".equalsIgnoreCase(node.getId()) || "2".equalsIgnoreCase(node.getId())) {
							//物流配送
							deliveryLl.setVisibility(View.VISIBLE);
							pickupRl.setVisibility(View.GONE);
						} else {
							//买家自取
							deliveryLl.setVisibility(View.GONE);
							pickupRl.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			deliveryTypeSelector.showPopup();
		} else if (view.getId() == IdResources.delivery_pickup_id_select) {
			if (pickupSelector == null) {
				pickupSelector = new SelectPopup(this, "", StocktakeMainActivity.depotPickupList, StocktakeMainActivity.depotPickupIndex, new OnItemSelectListener() {
					@Override
					public void onSelect(TreeNode node) {
						pickupIdTv.setTag(node.getId());
						pickupIdTv.setText(node.getName());
					}
				});
			}
			pickupSelector.showPopup();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait_confirm);

		// Set before initViews so the time field first shows the current time, in whole seconds.
		orderTime = (int) (System.currentTimeMillis() / 1000L);
		if (getIntent() != null) {
			// A missing type extra falls back to 0, meaning inbound.
			orderType = getIntent().getIntExtra("type", 0);
			orderJson = getIntent().getStringExtra("obj");
			orderTypeText = getIntent().getStringExtra("order_type_text");
		}

		initViews();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only goodsList is cleared; allGoodsList keeps its reference until the next call to
		// start.
		goodsList = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rows are rebuilt each time the screen comes to the front, including the first
		// display after onCreate.
		refreshGoodsList();
	}

}
