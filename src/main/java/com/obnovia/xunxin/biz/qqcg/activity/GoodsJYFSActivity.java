/*
 * Lets the user choose how one Goods2 item is sold: a purchase/sale mode that is on or off, a unit
 * path or a supplier path within that mode, and a separate hz supplier choice. launch() stores the
 * Goods2 in a static field, onCreate() calls bindViews() to draw the current choices and request
 * supplier lists, and the row listeners and the handler write every change straight into that same
 * object. Replies from GoodsApi arrive through SupplierListHandler, and the what code (0 or 1)
 * selects which list is rebuilt. The screen is started with startActivity and returns no result,
 * so the caller sees the edits on the object it passed in.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.model2.Goods2;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsJYFSActivity extends BaseActivity2 {
	private Context context;
	
	/**
	 * Set only by launch() and read in bindViews(), so this screen must be opened through
	 * launch(). It is cleared in onDestroy() once the screen is finishing.
	 */
	private static Goods2 config;

	/**
	 * The Goods2 reference itself is stored, so every edit this screen makes lands on the caller's
	 * object.
	 */
	public static void launch(Context context, Goods2 goods) {
		config = goods;
		Intent intent = new Intent(context, GoodsJYFSActivity.class);
		context.startActivity(intent);
	}

	private RelativeLayout modeRow;
	private ImageView modeCheck;
	private RelativeLayout unitRow;
	private ImageView unitCheck;
	private RelativeLayout supplierRow;
	private ImageView supplierCheck;
	private RelativeLayout extraRow;
	private ImageView extraCheck;
	
	private LinearLayout unitList;
	private LinearLayout supplierList;
	private LinearLayout extraList;
	
	private ImageView supplierSelected;
	private ImageView extraSelected;
	
	/**
	 * Built as a field initializer, so it binds to the looper of the thread that creates the
	 * activity. The weak reference it holds lets the activity be collected while requests are
	 * still in flight.
	 */
	private SupplierListHandler handler = new SupplierListHandler(this);
	
	// what == 0: normal supplier list, what == 1: hz supplier list
	static class SupplierListHandler extends Handler {
		WeakReference<GoodsJYFSActivity> activityRef;
		SupplierListHandler(GoodsJYFSActivity activity) {
			activityRef = new WeakReference<GoodsJYFSActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final GoodsJYFSActivity activity = activityRef.get();
			// Drops replies that arrive after the activity was collected or onDestroy cleared
			// config.
			if (activity == null || config == null) {
				return;
			}

			HttpResult result;
			switch (msg.what) {
			case 0: {
				result = (HttpResult) msg.getData().getSerializable("result");

				if (result.isSuccess()) {
					// Old rows are removed before parsing, so each successful reply replaces the
					// previous list. If "list" is null, the list stays empty; if parsing throws
					// partway, only the rows added so far remain.
					activity.supplierList.removeAllViews();
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						if (obj.isNull("list")) {
							return;
						}
						JSONArray list = obj.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							final View view = LayoutInflater.from(activity.context).inflate(R.layout.goods_danwei_item, null);
							TextView tv = (TextView) view.findViewById(R.id.name_tv);
							tv.setText(item.getString("supplier_name"));
							if (GoodsJYFSActivity.config.supplierId == item.getInt("supplier_id")) {
								ImageView imageView = (ImageView) view.findViewById(R.id.select_state_img);
								imageView.setBackgroundResource(R.drawable.goods_select_item);
								activity.supplierSelected = imageView;
							}
							// The id is stored as the row's tag so the click listener can read it
							// back without keeping the JSON item.
							view.setTag(item.getInt("supplier_id"));
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing the previously marked image before marking this one
									// moves the marker instead of adding a second one.
									if (activity.supplierSelected != null) {
										activity.supplierSelected.setBackground(null);
									}
									ImageView imageView = (ImageView) view.findViewById(R.id.select_state_img);
									imageView.setBackgroundResource(R.drawable.goods_select_item);
									activity.supplierSelected = imageView;
									
									// The choice is written to the shared config at once; there is
									// no separate save step.
									GoodsJYFSActivity.config.supplierId = (Integer) view.getTag();
								}
							});
							activity.supplierList.addView(view);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On failure, rows from any earlier reply stay on screen, because
					// removeAllViews() only runs on success.
					Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// Same flow as case 0, but it fills extraList, tracks extraSelected, and compares and
			// stores config.depotId against each item's supplier_id.
			case 1: {
				result = (HttpResult) msg.getData().getSerializable("result");

				if (result.isSuccess()) {
					activity.extraList.removeAllViews();
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						if (obj.isNull("list")) {
							return;
						}
						JSONArray list = obj.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							final View view = LayoutInflater.from(activity.context).inflate(R.layout.goods_danwei_item, null);
							TextView tv = (TextView) view.findViewById(R.id.name_tv);
							tv.setText(item.getString("supplier_name"));
							if (GoodsJYFSActivity.config.depotId == item.getInt("supplier_id")) {
								ImageView imageView = (ImageView) view.findViewById(R.id.select_state_img);
								imageView.setBackgroundResource(R.drawable.goods_select_item);
								activity.extraSelected = imageView;
							}
							view.setTag(item.getInt("supplier_id"));
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (activity.extraSelected != null) {
										activity.extraSelected.setBackground(null);
									}
									ImageView imageView = (ImageView) view.findViewById(R.id.select_state_img);
									imageView.setBackgroundResource(R.drawable.goods_select_item);
									activity.extraSelected = imageView;
									
									GoodsJYFSActivity.config.depotId = (Integer) view.getTag();
								}
							});
							activity.extraList.addView(view);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			}
		}
	}
	
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		// Both title buttons only call finish(). Selections were already written into config as
		// they were made, so confirming and going back leave the same result.
		titleBar.setTitle("选择经营方式", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton("   确定  ", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void bindViews() {
		modeRow = (RelativeLayout) findViewById(R.id.rl0);
		modeCheck = (ImageView) findViewById(R.id.img0);
		unitRow = (RelativeLayout) findViewById(R.id.rl00);
		unitCheck = (ImageView) findViewById(R.id.img00);
		supplierRow = (RelativeLayout) findViewById(R.id.rl01);
		supplierCheck = (ImageView) findViewById(R.id.img01);
		extraRow = (RelativeLayout) findViewById(R.id.rl1);
		extraCheck = (ImageView) findViewById(R.id.img1);
		unitList = (LinearLayout) findViewById(R.id.rl00_ll);
		supplierList = (LinearLayout) findViewById(R.id.rl01_ll);
		extraList = (LinearLayout) findViewById(R.id.rl1_ll);
		
		// Restores the screen from config. The mode check is shown only when purchaseSaleCtrl is
		// 1. Within that, type 0 opens the unit list, and any other type opens the supplier list
		// and requests its contents with what code 0.
		if (config.purchaseSaleCtrl == 1) {
			modeCheck.setVisibility(View.VISIBLE);
			if (config.purchaseSaleType == 0) {
				unitCheck.setVisibility(View.VISIBLE);
				unitList.setVisibility(View.VISIBLE);
			} else {
				supplierCheck.setVisibility(View.VISIBLE);
				supplierList.setVisibility(View.VISIBLE);
				GoodsApi api = new GoodsApi(context, handler, 0);
				api.requestNormalSupplierList();
			}
		}
		
		// The hz part does not depend on the mode above and requests its own list with what code
		// 1.
		if (config.hzSaleCtrl == 1) {
			extraCheck.setVisibility(View.VISIBLE);
			extraList.setVisibility(View.VISIBLE);
			GoodsApi api = new GoodsApi(context, handler, 1);
			api.requestHzSupplierList();
		}
		
		// Any purchaseSaleCtrl other than 1 counts as off and is switched to 1. Turning the mode
		// off hides both sub-rows and their lists. Turning it on shows them again and repeats the
		// per-type setup, including a fresh supplier request.
		modeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (config.purchaseSaleCtrl == 1) {
					config.purchaseSaleCtrl = 0;
					modeCheck.setVisibility(View.GONE);
					unitRow.setVisibility(View.GONE);
					supplierRow.setVisibility(View.GONE);
					unitList.setVisibility(View.GONE);
					supplierList.setVisibility(View.GONE);
				} else {
					config.purchaseSaleCtrl = 1;
					modeCheck.setVisibility(View.VISIBLE);
					unitRow.setVisibility(View.VISIBLE);
					supplierRow.setVisibility(View.VISIBLE);
					
					if (config.purchaseSaleType == 0) {
						unitCheck.setVisibility(View.VISIBLE);
						unitList.setVisibility(View.VISIBLE);
					} else {
						supplierCheck.setVisibility(View.VISIBLE);
						supplierList.setVisibility(View.VISIBLE);
						GoodsApi api = new GoodsApi(context, handler, 0);
						api.requestNormalSupplierList();
					}
				}
			}
		});
		// Picking the unit path forces the mode on and hides the supplier list. It then opens
		// GoodsJYFSGXActivity with the same config object, so suppliers chosen there are written
		// into this screen's Goods2.
		unitRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.purchaseSaleCtrl = 1;
				modeCheck.setVisibility(View.VISIBLE);
				config.purchaseSaleType = 0;
				unitCheck.setVisibility(View.VISIBLE);
				supplierCheck.setVisibility(View.GONE);
				supplierList.setVisibility(View.GONE);
				
				GoodsJYFSGXActivity.launch(context, config);
			}
		});
		// Picking the supplier path forces the mode on and requests the list again, so each tap
		// triggers a new request and a rebuild when the reply arrives.
		supplierRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.purchaseSaleCtrl = 1;
				modeCheck.setVisibility(View.VISIBLE);
				config.purchaseSaleType = 1;
				unitCheck.setVisibility(View.GONE);
				supplierCheck.setVisibility(View.VISIBLE);
				supplierList.setVisibility(View.VISIBLE);
				
				GoodsApi api = new GoodsApi(context, handler, 0);
				api.requestNormalSupplierList();
			}
		});
		// Uses the same toggle pattern as the mode row, applied to hzSaleCtrl, with a new hz
		// request each time it is switched on.
		extraRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (config.hzSaleCtrl == 1) {
					config.hzSaleCtrl = 0;
					extraCheck.setVisibility(View.GONE);
					extraList.setVisibility(View.GONE);
				} else {
					config.hzSaleCtrl = 1;
					extraCheck.setVisibility(View.VISIBLE);
					extraList.setVisibility(View.VISIBLE);
					GoodsApi api = new GoodsApi(context, handler, 1);
					api.requestHzSupplierList();
				}
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// config is null when the activity was started without launch() or after a finishing
		// instance cleared it. bindViews() reads it, so the screen closes at once instead.
		if (config == null) {
			finish();
			return;
		}
		setContentView(R.layout.goods_jyfs_activity);

		// Must be set before bindViews(), which passes context to GoodsApi, and before any reply
		// arrives, since the handler inflates rows with it.
		context = this;
		
		setupTitleBar();
		bindViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only a finishing destroy clears config. A destroy for recreation, such as rotation,
		// keeps it so the new instance can rebuild from it.
		if (isFinishing()) {
			config = null;
		}
	}

}
