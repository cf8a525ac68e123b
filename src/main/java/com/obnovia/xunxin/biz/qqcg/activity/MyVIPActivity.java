/*
 * Shows the store's membership tier and, for each feature quota, how much is used against the plan
 * limit. onCreate calls initViews. initViews shows the cached store info, then, when the network
 * is available, creates a LazyClient bound to resultHandler with code 1 and calls its cancel
 * method. refreshReceiver does the same when a refresh-grade broadcast arrives. resultHandler
 * saves the returned features to StorePrefs, re-reads the store info and end time, and calls
 * refreshViews. refreshViews reads current counts from the DAOs and limits from StorePrefs, then
 * colors each figure by how close it is to the limit.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.StoreInfo;
import app.model2.StoreFeatures;
import app.db.dao.AdvertiseDao;
import app.db.dao.AreaDao;
import app.db.dao.GoodsDao;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.NetworkUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:我的专属特权
 */
public class MyVIPActivity extends BaseActivity2{
	private ImageView storeImage,vipImage;
	private TextView storeName,endTimeText,upgradeText;
	private TextView memberNum1,memberNum2;
	private RelativeLayout noticeLayout,goodsCodeLayout,memberMapLayout;
	private View noticeLine,goodsCodeLine,memberMapLine;
	private TextView goodsNum1,goodsNum2;
	private TextView advertiseNum1,advertiseNum2;
	private TextView sellerNum1,sellerNum2;
	private TextView zhuanquNum1,zhuanquNum2;
	private TextView codeNum1,codeNum2;
	private RelativeLayout lookLayout;
	private TextView yaoText,noticeText,memberMapText;
	private LinearLayout waitingLayout;

	private Context context;
	/**
	 * Passed to DateUtil.formatSecondsTime. It stays 0 until the server sends vip_endtime, and 0
	 * is shown as "暂无记录".
	 */
	private long vipEndTime = 0;
	private StoreInfo vipInfo;
	/**
	 * Indexed by grade minus one, so grade 1 uses vip1 and grade 10 uses vip10. Grades outside 1
	 * to 10 leave the image unchanged.
	 */
	private int[] vipImages={R.drawable.vip1,R.drawable.vip2,R.drawable.vip3,R.drawable.vip4,R.drawable.vip5
 			,R.drawable.vip6,R.drawable.vip7,R.drawable.vip8,R.drawable.vip9,R.drawable.vip10};

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// The result is read before the switch, so every message is expected to carry it.
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			switch (msg.what) {
			case 1:
				waitingLayout.setVisibility(View.GONE);
				waitingLayout.setVisibility(View.GONE);
				if (result.isSuccess()){
					try {
						JSONArray datas = result.getJson().getJSONArray("datas");

						// If datas is empty, nothing is saved and no views refresh; only the
						// waiting layer has been hidden.
						if (datas.length() > 0){
							JSONObject json = datas.getJSONObject(0);
							StoreFeatures levels = new StoreFeatures(json);
							// refreshViews reads the levels back from StorePrefs, so they must be
							// saved before it runs.
							StorePrefs.getInstance().saveStoreLevels(levels);

							// vipInfo is re-read so that refreshViews and openRechargePage see the
							// store info currently held in StorePrefs.
							vipInfo = StorePrefs.getInstance().getStoreInfo();
							// A null or missing vip_endtime keeps the earlier value, which starts
							// at 0.
							if (!json.isNull("vip_endtime")){
								vipEndTime = json.getLong("vip_endtime");
							}

							refreshViews();
						}
					} catch (JSONException e) {
						Toast.makeText(context, "数据解析错误", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新等级等数据
			if (NetworkUtil.checkNetworkAvailable(MyVIPActivity.this.context)) {
				waitingLayout.setVisibility(View.VISIBLE);
				LazyClient httpClient = new LazyClient(MyVIPActivity.this.context, resultHandler, 1);
				httpClient.cancel();
			}
		}
	};

	/**
	 * Must run after setContentView so findViewById succeeds, and after context is set, because
	 * the LazyClient below uses it.
	 */
	private void initViews(){
		TitleBar2 titleBar = this.getTitleBar();
		titleBar.setTitle("我的专属特权 ", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn , new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		noticeLayout = (RelativeLayout)findViewById(R.id.notie_rl);
		noticeLine = findViewById(R.id.notie_line);
		goodsCodeLayout = (RelativeLayout)findViewById(R.id.goodscode_rl);
		goodsCodeLine = findViewById(R.id.goodscode_line);
		memberMapLayout = (RelativeLayout)findViewById(R.id.membermap_rl);
		memberMapLine = findViewById(R.id.membermap_line);
		// All three optional feature rows, and their divider lines, are made visible without
		// checking the plan.
		noticeLayout.setVisibility(View.VISIBLE);
		noticeLine.setVisibility(View.VISIBLE);
		goodsCodeLayout.setVisibility(View.VISIBLE);
		goodsCodeLine.setVisibility(View.VISIBLE);
		memberMapLayout.setVisibility(View.VISIBLE);
		memberMapLine.setVisibility(View.VISIBLE);

		storeImage = (ImageView)findViewById(R.id.store_img);
		vipImage = (ImageView)findViewById(R.id.vip_iv);
		vipImage.setVisibility(View.GONE);
		storeName = (TextView)findViewById(R.id.store_name);
		endTimeText = (TextView)findViewById(R.id.endtime);
		upgradeText = (TextView)findViewById(R.id.upgrade);
		upgradeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRechargePage();
			}
		});
		
		lookLayout = (RelativeLayout)findViewById(R.id.lookrl);
		lookLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRechargePage();
			}
		});

		memberNum1 = (TextView)findViewById(R.id.member_num1);
		memberNum2 = (TextView)findViewById(R.id.member_num2);
		goodsNum1 = (TextView)findViewById(R.id.goods_num1);
		goodsNum2 = (TextView)findViewById(R.id.goods_num2);
		advertiseNum1 = (TextView)findViewById(R.id.advertise_num1);
		advertiseNum2 = (TextView)findViewById(R.id.advertise_num2);
		sellerNum1 = (TextView)findViewById(R.id.seller_num1);
		sellerNum2 = (TextView)findViewById(R.id.seller_num2);
		zhuanquNum1 = (TextView)findViewById(R.id.zhuanqu_num1);
		zhuanquNum2 = (TextView)findViewById(R.id.zhuanqu_num2);
		codeNum1 = (TextView)findViewById(R.id.code_num1);
		codeNum2 = (TextView)findViewById(R.id.code_num2);
		yaoText = (TextView)findViewById(R.id.yao);
		noticeText = (TextView)findViewById(R.id.notice);
		memberMapText = (TextView)findViewById(R.id.member_map);

		waitingLayout = (LinearLayout)findViewById(R.id.xunxin_waiting);

		// Shows the cached store image and name right away, before any server reply; vipInfo must
		// not be null here.
		vipInfo = StorePrefs.getInstance().getStoreInfo();
		ImageLoader.getInstance().displayImage(vipInfo.label,storeImage,XunXinBizApplication.getInstance().goodsImageOptions);
		storeName.setText(vipInfo.storeName);

		// 刷新等级等数据
		if (NetworkUtil.checkNetworkAvailable(this)) {
			waitingLayout.setVisibility(View.VISIBLE);
			LazyClient httpClient = new LazyClient(context, resultHandler, 1);
			httpClient.cancel();
		}
	}

	private void refreshViews() {
		int vipGrade = vipInfo.storeGrade;
		StoreFeatures levels = StorePrefs.getInstance().getStoreLevels();
		
		if (vipGrade > 0 && vipGrade <= vipImages.length){
			vipImage.setImageResource(vipImages[vipGrade-1]);
		}
		
		// Grade 1 or below is shown as free. Higher grades show the end date, or "no record" when
		// none was received.
		if (vipGrade > 1){
			if (vipEndTime == 0){
				endTimeText.setText("暂无记录");
			}else{
				endTimeText.setText("套餐到期时间："+DateUtil.formatSecondsTime(vipEndTime,"yyyy-MM-dd"));
			}
		}else{
			endTimeText.setText("免费");
		}

		int memberCount = MemberDao.getInstance().countActiveStoreMembers();
		int memberNumber = StorePrefs.getInstance().getMemberTotal();
		memberNum1.setText(String.valueOf(memberCount));		
		memberNum2.setText("/"+memberNumber);
		// The member count turns red only above the limit, so 11/10 is red and 10/10 is not.
		// Goods, sellers, ads, zones and codes turn red once the limit is reached, so 10/10 is
		// already red.
		memberNum1.setTextColor(memberCount>memberNumber?getResources().getColor(R.color.red):getResources().getColor(R.color.color_vipnum));

		int goodsNumber = GoodsDao.getInstance().countOnSaleGoods();
		int goodsTotal = StorePrefs.getInstance().getGoodsTotal();
		goodsNum1.setText(String.valueOf(goodsNumber));		
		goodsNum2.setText("/"+goodsTotal);	
		goodsNum1.setTextColor(goodsNumber>=goodsTotal?getResources().getColor(R.color.red):getResources().getColor(R.color.color_vipnum));

		// Each of the three feature flags shows "无" in red when it is 0 and "有" for any other
		// value.
		if (levels.shake == 0){
			yaoText.setText("无");
			yaoText.setTextColor(getResources().getColor(R.color.red));
		}else{
			yaoText.setText("有");
			yaoText.setTextColor(getResources().getColor(R.color.color_vipnum));
		}

		if (levels.memberMap == 0){
			memberMapText.setText("无");
			memberMapText.setTextColor(getResources().getColor(R.color.red));
		}else{
			memberMapText.setText("有");
			memberMapText.setTextColor(getResources().getColor(R.color.color_vipnum));
		}

		if (levels.notice == 0){
			noticeText.setText("无");
			noticeText.setTextColor(getResources().getColor(R.color.red));
		}else{
			noticeText.setText("有");
			noticeText.setTextColor(getResources().getColor(R.color.color_vipnum));
		}

		int advNumber = AdvertiseDao.getInstance().countActive();
		int advTotal = StorePrefs.getInstance().getAdvertiseCount();
		// A limit of 0 or less hides the count and shows "无" in red. Otherwise the count stays
		// normal while below the limit, so 2/3 is normal and 3/3 is red.
		if (advTotal > 0){
			advertiseNum1.setVisibility(View.VISIBLE);
			advertiseNum1.setText(String.valueOf(advNumber));
			advertiseNum2.setText("/"+advTotal);
			advertiseNum2.setTextColor(getResources().getColor(R.color.color_vipnum));
			advertiseNum1.setTextColor(advNumber<advTotal?getResources().getColor(R.color.color_vipnum):getResources().getColor(R.color.red));
		}else{
			advertiseNum1.setVisibility(View.GONE);
			advertiseNum2.setText("无");
			advertiseNum2.setTextColor(getResources().getColor(R.color.red));
		}

		// The argument 0 is passed to getSellerNum as it stands.
		int sellerNumber = SellerDao.getInstance().getSellerNum(0);
		int sellerTotal = StorePrefs.getInstance().getSellerTotal();
		sellerNum1.setText(String.valueOf(sellerNumber));		
		sellerNum2.setText("/"+sellerTotal);
		sellerNum1.setTextColor(sellerNumber>=sellerTotal?getResources().getColor(R.color.red):getResources().getColor(R.color.color_vipnum));

		int zhuanquNumber = AreaDao.getInstance().countAreas();
		int zhuanquTotal = StorePrefs.getInstance().getZhuanquCount();
		if (zhuanquTotal > 0){
			zhuanquNum1.setVisibility(View.VISIBLE);
			zhuanquNum1.setText(String.valueOf(zhuanquNumber));
			zhuanquNum2.setText("/"+zhuanquTotal);
			zhuanquNum2.setTextColor(getResources().getColor(R.color.color_vipnum));
			zhuanquNum1.setTextColor(zhuanquNumber<zhuanquTotal?getResources().getColor(R.color.color_vipnum):getResources().getColor(R.color.red));

		}else{
			zhuanquNum1.setVisibility(View.GONE);
			zhuanquNum2.setText("无");
			zhuanquNum2.setTextColor(getResources().getColor(R.color.red));
		}
		
		int codeNumber = GoodsDao.getInstance().countQrcodeGoods();
		int codeTotal = StorePrefs.getInstance().getGoodsCodeTotal();
		if (codeTotal > 0){
			codeNum1.setVisibility(View.VISIBLE);
			codeNum1.setText(String.valueOf(codeNumber));
			codeNum2.setText("/"+codeTotal);
			codeNum2.setTextColor(getResources().getColor(R.color.color_vipnum));
			
			codeNum1.setTextColor(codeNumber<codeTotal?getResources().getColor(R.color.color_vipnum):getResources().getColor(R.color.red));
		}else{
			codeNum1.setVisibility(View.GONE);
			codeNum2.setText("无");
			codeNum2.setTextColor(getResources().getColor(R.color.red));
		}
	}

	/**
	 * The current grade is passed as "tograde" to the recharge screen; vipInfo must already be
	 * loaded.
	 */
	protected void openRechargePage() {
		Intent intent = new Intent(context, RechargeActivity.class);
		intent.putExtra("tograde", vipInfo.storeGrade);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myvip_activity);
		context = this;
		
		initViews();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshgrade");
		// Registered without an export flag. It is paired with unregisterReceiver in onDestroy, so
		// refresh broadcasts are handled only while this activity exists.
		this.registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

}
