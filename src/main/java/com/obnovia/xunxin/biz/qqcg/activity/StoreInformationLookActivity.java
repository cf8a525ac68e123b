/*
 * Renders a read-only summary of the store from StorePrefs: image, hours, delivery minimums,
 * description, contact, coupon offers and accepted payment types. loadStoreInfo does all the work.
 * It runs from initViews during onCreate and again in every onResume, rebuilding the pay-type
 * list, adapter and grid height each time. Coupon amounts are looked up in CouponDao by the ids
 * stored on the StoreInfo. setGridHeight fixes the grid's height to the sum of its row heights.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.dao.CouponDao;
import app.model2.Coupon;
import app.model2.StoreInfo;
import app.model2.WorkSpace;
import app.broadcast.StorePrefs;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PayTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

public class StoreInformationLookActivity extends BaseActivity2 {
	private TextView storeNameView;
	private ImageView storeImage;
	private TextView sendFeeOneView;
	private TextView sendFeeTwoView;
	private TextView sendFeeThreeView;
	private TextView sendFeeFourView;
	private TextView businessHoursView;
	private TextView deliveryHoursView;
	private TextView contentView;
	private TextView orderSendSharkView;
	private TextView telView;
	private TextView addressView;
	private DisplayImageOptions imageOptions;
	private TextView registerCouponsView;
	private TextView tjCouponsView;
	private DynamicGridView payTypeGrid;
	private PayTypeAdapter payTypeAdapter;
	private ArrayList<WorkSpace> payTypes;
	private StoreInfo store=null;
	/**
	 * Assumes two items per row and measures only the first item of each row, e.g. five pay types
	 * measure items 0, 2 and 4 for three rows; does nothing if no adapter is set.
	 */
	public static void setGridHeight(DynamicGridView gridview) {
		PayTypeAdapter adapter = (PayTypeAdapter) gridview.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		// two items per row: measure one item of each row
		for (int i = 0; i < adapter.getCount(); i += 2) {
			View listItem = adapter.getView(i, null, gridview);
			// Zero measure specs are UNSPECIFIED in both directions, so each item reports its
			// natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		// Adds 10 pixels of extra height beyond the measured rows.
		totalHeight = totalHeight+10;
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}

	private void initViews() {
		storeImage = (ImageView) findViewById(R.id.store_img);
		storeNameView = (TextView) findViewById(R.id.storename_tv);
		sendFeeOneView = (TextView) findViewById(R.id.waisong_sendmoney_one_tv);
		sendFeeTwoView = (TextView) findViewById(R.id.waisong_sendmoney_two_tv);
		sendFeeThreeView = (TextView) findViewById(R.id.waisong_sendmoney_three_tv);
		sendFeeFourView = (TextView) findViewById(R.id.waisong_sendmoney_four_tv);
		businessHoursView = (TextView) findViewById(R.id.time_yingye_tv);
		deliveryHoursView = (TextView) findViewById(R.id.waisong_yingye_tv);
		contentView = (TextView) findViewById(R.id.xunxin_content_tv);
		telView = (TextView) findViewById(R.id.store_tel_tv);
		addressView = (TextView) findViewById(R.id.store_address_tv);
		orderSendSharkView = (TextView) findViewById(R.id.order_sendshark_tv);
		registerCouponsView = (TextView) findViewById(R.id.register_coupons_tv);
		tjCouponsView = (TextView) findViewById(R.id.tj_coupons_tv);
		payTypeGrid=(DynamicGridView)findViewById(R.id.paytype_gridview);
		loadStoreInfo();
	}

	public void loadStoreInfo() {
		// Shows the same placeholder while loading, for an empty URI and on failure, and rounds
		// the image corners with a radius of 20.
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.seller_member_icon)
			.showImageForEmptyUri(R.drawable.seller_member_icon).showImageOnFail(R.drawable.seller_member_icon)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(20)).build();
		store = StorePrefs.getInstance().getStoreInfo();
		 // A new list on every call keeps repeated onResume calls from adding duplicate pay types.
		 payTypes = new ArrayList<WorkSpace>();
		// Each flag set to 1 adds one entry, always in the order cash, WeChat, UnionPay, balance,
		// Alipay, which is the order the grid shows.
		if(store.cashPay==1) {
			WorkSpace workspace = new WorkSpace();
			workspace.name = "cashpay";
			payTypes.add(workspace);
		}
		if(store.wxPay==1) {
			WorkSpace workspace = new WorkSpace();
			workspace.name = "wxpay";
			payTypes.add(workspace);
		}
		if(store.unionPay==1) {
			WorkSpace workspace = new WorkSpace();
			workspace.name = "unionpay";
			payTypes.add(workspace);
		}
		if(store.balancePay==1) {
			WorkSpace workspace = new WorkSpace();
			workspace.name = "balancepay";
			payTypes.add(workspace);
		}
		if(store.alipay==1) {
			WorkSpace workspace = new WorkSpace();
			workspace.name = "alipay";
			payTypes.add(workspace);
		}
		payTypeAdapter = new PayTypeAdapter(this, payTypes,null);
		payTypeGrid.setAdapter(payTypeAdapter);
		payTypeAdapter.notifyDataSetChanged();
		// Called after setAdapter because it measures items through the grid's adapter.
		setGridHeight(payTypeGrid);
		if (store != null && store.label!="") {
			ImageLoader.getInstance().displayImage(store.label, storeImage, imageOptions);
		}
		storeNameView.setText(store.storeName);
		// e.g. sharkMoney 50 and sharkNum 2 produce "订单满50", the currency unit, then "送2次摇奖".
		orderSendSharkView.setText("订单满"+store.sharkMoney+StorePrefs.getInstance().getCurrencyUnit()+"送"+store.sharkNum+"次摇奖");
		businessHoursView.setText("营业时间:  " + store.workingHours);
		deliveryHoursView.setText("外送时间:  " + store.deliveryTime);
		// Needs at least four tiers; each slot is filled only if its distance matches, and the
		// fourth also needs isMore 1, otherwise that view keeps its earlier text.
		if(null!=store.goodsList&&store.goodsList.size()>3) {
			if(store.goodsList.get(0).distance==300) {
				sendFeeOneView.setText("300米以内起送价:"+store.goodsList.get(0).money);
			}
			if(store.goodsList.get(1).distance==500) {
				sendFeeTwoView.setText("500米以内起送价:"+store.goodsList.get(1).money);
			}
			if(store.goodsList.get(2).distance==1000) {
				sendFeeThreeView.setText("1000米以内起送价:"+store.goodsList.get(2).money);
			}
			if(store.goodsList.get(3).distance==1000&&store.goodsList.get(3).isMore==1) {
				sendFeeFourView.setText("1000米以外起送价:"+store.goodsList.get(3).money);
			}
		}
		// The description view is hidden when the text is empty, so no blank block is left.
		if(TextUtils.isEmpty(store.description)){
			contentView.setVisibility(View.GONE);
		}else {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(store.description);
		}
		telView.setText("电话: " + store.storeTel);
		addressView.setText(store.address);
		
		// An id of 0 means no registration coupon and hides the line; any other id is looked up in
		// CouponDao.
		if(store.registerCoupons!=0) {
			registerCouponsView.setVisibility(View.VISIBLE);
			Coupon coupon = CouponDao.getInstance().getCoupon(store.registerCoupons);
			// A positive limitMoney shows the threshold form, e.g. limit 100 and money 10 give
			// "满100减10" plus the unit; otherwise the flat-discount form "立减10" is used.
			if(coupon.limitMoney>0) {
				registerCouponsView.setText("手机注册用户送:(满"+coupon.limitMoney+"减"+coupon.money+""+StorePrefs.getInstance().getCurrencyUnit()+",不含促销)");
			}else {
				registerCouponsView.setText("手机注册用户送:(立减"+coupon.money+""+StorePrefs.getInstance().getCurrencyUnit()+",不含促销)");
				
			}
		}else {
			registerCouponsView.setVisibility(View.GONE);
		}
		
		// Same rule as the registration coupon, applied to the referral coupon id.
		if(store.recommendCoupons!=0) {
			tjCouponsView.setVisibility(View.VISIBLE);
			Coupon coupon = CouponDao.getInstance().getCoupon(store.recommendCoupons);
			if(coupon.limitMoney>0) {
				tjCouponsView.setText("推荐手机注册用户送:(满"+coupon.limitMoney+"减"+coupon.money+""+StorePrefs.getInstance().getCurrencyUnit()+",不含促销)");
			}else {
				tjCouponsView.setText("推荐手机注册用户送:(立减"+coupon.money+""+StorePrefs.getInstance().getCurrencyUnit()+",不含促销)");
			}
		}else {
			tjCouponsView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_informationlook_activity);
		TitleBar2 titlebar = getTitleBar();
		titlebar.setTitle("商铺资料", Color.rgb(255, 255, 255));
		titlebar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebar.setRightButton("编辑", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreInformationLookActivity.this, StoreEditorInformationActivity.class);
				// Sends the StoreInfo loaded by the latest loadStoreInfo call to the editor under
				// "storeData".
				intent.putExtra("storeData", store);
				startActivity(intent);
			}
		});
		// Fills the screen immediately, and onResume then runs loadStoreInfo a second time.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume shows edits saved in StoreEditorInformationActivity.
		loadStoreInfo();
	}

}
