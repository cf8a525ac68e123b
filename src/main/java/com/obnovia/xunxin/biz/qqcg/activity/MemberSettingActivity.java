/*
 * Lets a store owner view and edit three VIP member levels, each with a spend amount and a
 * discount, and turn two store switches on or off: member verification and VIP levels. Each server
 * call goes through StoreHttpInterface with a request code from 1 to 4, and responseHandler routes
 * each reply by that code: 1 loads the levels, 2 and 3 confirm the switches, and 4 confirms a
 * level edit. Level values live both in the row views and in the vipN price and discount fields.
 * applyVipLevel keeps these in step, and the edit dialog reads them for its ordering checks.
 * Switch states start from StorePrefs and are written back there only after the server answers.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.StoreHttpInterface;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.NetworkUtil;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberSettingActivity extends BaseActivity2 {
	
	private RelativeLayout verifyLayout,vipLayout,vip1Layout,vip2Layout,vip3Layout,vip1Row,vip2Row,vip3Row; 
	private TextView vip1PriceView,vip2PriceView,vip3PriceView,vip1DiscountView,vip2DiscountView,vip3DiscountView,vip1Hint,vip2Hint,vip3Hint;
	private ImageView verifyIcon,vipSwitchIcon;
	private LinearLayout waitingLayout;
	private EditText priceInput,discountInput;
	/**
	 * Level (1 to 3) that the next edit dialog works on; each row click sets it before opening the
	 * dialog.
	 */
	private int selectedVip = 1;
	/**
	 * 0 means off, any other value means on; the same rule holds for vipEnabled and decides which
	 * icon is drawn.
	 */
	private int verifyEnabled = 0;
	private int vipEnabled = 0;
	/**
	 * inputPrice and inputDiscount hold the last values sent from the dialog so a code 4 reply can
	 * show them. A vipN price or discount of 0 counts as "not set" in the dialog's ordering
	 * checks.
	 */
	private double inputPrice = 0.0,inputDiscount = 0.0,vip1Price = 0.0, vip2Price = 0.0, vip3Price = 0.0,vip1Discount = 0.0, vip2Discount = 0.0, vip3Discount = 0.0;
	/**
	 * True once at least one level exists on the server; turning VIP levels on is refused until
	 * then.
	 */
	private boolean vipLoaded = false;
	
	/**
	 * Acitvity中采用的网络请求处理Handler
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The waiting overlay is hidden first, whatever the code or outcome, so a failed reply
			// never leaves it covering the screen.
			waitingLayout.setVisibility(View.GONE);
			Bundle reBundle = msg.getData();
			HttpResult httpResult = (HttpResult) reBundle.getSerializable("result");

			switch (msg.what) {
			case 1:// 获取会员等级折扣
				if (httpResult.isSuccess()) {
					try {
						JSONArray jsonArray = httpResult.getJson().getJSONArray("datas");
						// An empty list leaves vipLoaded false, so the VIP switch stays locked.
						if(jsonArray.length()>0){
							vipLoaded = true;
						}
						for (int i=0;i<jsonArray.length();i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							// A missing field defaults to 0; level 0 is ignored by applyVipLevel
							// and a price or discount of 0 counts as unset.
							int level = 0;
							if(!json.isNull("vip_level"))
								level = json.getInt("vip_level");
							double price = 0.0;
							if(!json.isNull("vip_price"))
								price = json.getDouble("vip_price");
							double pro = 0.0;
							if(!json.isNull("discount"))
								pro = json.getDouble("discount");
							applyVipLevel(level, price, pro);
						}
					} catch (Exception e) {
						Toast.makeText(MemberSettingActivity.this, "获取会员折扣失败！", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MemberSettingActivity.this, httpResult.message, Toast.LENGTH_LONG).show();
				}
				break;
			case 2://会员等级开关
				if (httpResult.isSuccess()) {
					try {
						JSONObject json = httpResult.getJson().getJSONObject("datas");
						// If the reply lacks member_vip the previous value is kept, but it is
						// still saved and redrawn.
						if(!json.isNull("member_vip"))
							vipEnabled = json.getInt("member_vip");
						StorePrefs.getInstance().setMemberVip(vipEnabled);
						updateVipIcon();
					} catch (Exception e) {
						Toast.makeText(MemberSettingActivity.this, "修改会员等级开关失败！", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MemberSettingActivity.this, httpResult.message, Toast.LENGTH_LONG).show();
				}
				break;
			case 3:// 会员验证开关
				if (httpResult.isSuccess()) {
					try {
						JSONObject json = httpResult.getJson().getJSONObject("datas");
						if(!json.isNull("store_yz"))
							verifyEnabled = json.getInt("store_yz");
						
						// The cache is updated only from the server's answer, so the local value
						// never runs ahead of the server.
						StorePrefs.getInstance().setStoreYz(verifyEnabled);
						updateVerifyIcon();
					} catch (Exception e) {
						Toast.makeText(MemberSettingActivity.this, "修改会员验证失败！", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MemberSettingActivity.this, httpResult.message, Toast.LENGTH_LONG).show();
				}
				break;
			case 4:// 编辑折扣
				if (httpResult.isSuccess()) {
					vipLoaded = true;
					try {
						JSONObject json = httpResult.getJson().getJSONObject("datas");
						if(!json.isNull("vip_level"))
							applyVipLevel(json.getInt("vip_level"), inputPrice, inputDiscount);
					} catch (Exception e) {
						Toast.makeText(MemberSettingActivity.this, "修改会员等级折扣失败！", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MemberSettingActivity.this, httpResult.message, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shows one level's values in its row, hides its hint and stores the numbers for later
	 * validation; levels other than 1 to 3 change nothing. The text comes from String.valueOf, so
	 * a price of 100 shows as "100.0".
	 */
	private void applyVipLevel(int level,double price,double pro){
		if(level == 1){
			vip1PriceView.setText(String.valueOf(price));
			vip1DiscountView.setText(String.valueOf(pro));
			vip1Hint.setVisibility(View.GONE);
			vip1Row.setVisibility(View.VISIBLE);
			vip1Price = price;
			vip1Discount = pro;
		}else if(level == 2){
			vip2PriceView.setText(String.valueOf(price));
			vip2DiscountView.setText(String.valueOf(pro));
			vip2Hint.setVisibility(View.GONE);
			vip2Row.setVisibility(View.VISIBLE);
			vip2Price = price;
			vip2Discount = pro;
		}else if(level == 3){
			vip3PriceView.setText(String.valueOf(price));
			vip3DiscountView.setText(String.valueOf(pro));
			vip3Hint.setVisibility(View.GONE);
			vip3Row.setVisibility(View.VISIBLE);
			vip3Price = price;
			vip3Discount = pro;
		}
	}
	
	private void updateVerifyIcon(){
		verifyIcon.setImageResource(verifyEnabled == 0 ? R.drawable.xunxin_close : R.drawable.xunxin_open);
	}
	
	private void updateVipIcon(){
		vipSwitchIcon.setImageResource(vipEnabled == 0 ? R.drawable.xunxin_close : R.drawable.xunxin_open);
	}
	
	private void showVipEditDialog(){
		// The dialog is built on this themed context rather than on the activity directly.
		ContextThemeWrapper customTitleTheme = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		
		View contentView = LayoutInflater.from(MemberSettingActivity.this).inflate(R.layout.membervip_dialog, null);
		ImageView vipImgImg = (ImageView)contentView.findViewById(R.id.vip_img);
		TextView currencyView = (TextView)contentView.findViewById(R.id.yuan1);
		currencyView.setText(StorePrefs.getInstance().getCurrencyUnit()+"。");
		priceInput = (EditText)contentView.findViewById(R.id.money);
		discountInput = (EditText)contentView.findViewById(R.id.dazhe);
		// The inputs are pre-filled from the row views' text, not from the numeric fields, so
		// before the levels load they hold whatever text those views already had.
		if (selectedVip == 1) {
			vipImgImg.setImageResource(R.drawable.member_vip1);
			priceInput.setText(vip1PriceView.getText());
			discountInput.setText(vip1DiscountView.getText());
		} else if (selectedVip == 2) {
			vipImgImg.setImageResource(R.drawable.member_vip2);
			priceInput.setText(vip2PriceView.getText());
			discountInput.setText(vip2DiscountView.getText());
		} else if (selectedVip == 3) {
			vipImgImg.setImageResource(R.drawable.member_vip3);
			priceInput.setText(vip3PriceView.getText());
			discountInput.setText(vip3DiscountView.getText());
		}
		new AlertDialog.Builder(customTitleTheme).setView(contentView).setPositiveButton("确定", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {

				// Created up front but used only once validation passes.
				StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 4);

				try {
					// Marking the dialog as not showing makes the dismiss that follows a button
					// click do nothing, so any early return below keeps the dialog open for
					// correction. This also covers a number format error, because the field is set
					// before parsing.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 设置mShowing值，欺骗android系统
					field.set(dialog, false); 
					if (selectedVip == 1) {
						String vip1Price = priceInput.getText().toString().trim();
						String vip1Discount = discountInput.getText().toString().trim();
						inputPrice = Double.parseDouble(vip1Price);
						inputDiscount = Double.parseDouble(vip1Discount);
						// The level-1 check compares only with level 2, and only when level 2 has
						// both values set. For example, with level 2 at 200 and 9.0, an entry of
						// 300 is refused because 200 < 300. The 0 to 10 range is checked only
						// after the neighbour checks pass.
						if((MemberSettingActivity.this.vip2Price>0&&MemberSettingActivity.this.vip2Discount>0)&&(MemberSettingActivity.this.vip2Price<inputPrice||MemberSettingActivity.this.vip2Discount>inputDiscount)){
							Toast.makeText(MemberSettingActivity.this, "VIP1的消费金额不能大于VIP2,VIP1的折扣不能小于VIP2", Toast.LENGTH_LONG).show();
							return;
						} else if(inputDiscount<0||inputDiscount>10){
							Toast.makeText(MemberSettingActivity.this, "折扣必须在0-10之间", Toast.LENGTH_LONG).show();
							return;
						}
						StoreTo.updateStoreVip(1, inputPrice, inputDiscount);
					} else if (selectedVip == 2) {
						String vip2Price = priceInput.getText().toString().trim();
						String vip2Discount = discountInput.getText().toString().trim();
						inputPrice = Double.parseDouble(vip2Price);
						inputDiscount = Double.parseDouble(vip2Discount);
						// The level-2 check compares with level 1 on one side and level 3 on the
						// other. For example, with level 1 at 100 and 9.5 and level 3 at 500 and
						// 8.0, an entry of 200 and 9.0 passes: 100 > 200 and 9.5 < 9.0 are false,
						// and 500 < 200 and 8.0 > 9.0 are false.
						if((MemberSettingActivity.this.vip1Price>0&&MemberSettingActivity.this.vip1Discount>0)&&(MemberSettingActivity.this.vip1Price>inputPrice||MemberSettingActivity.this.vip1Discount<inputDiscount)){
							Toast.makeText(MemberSettingActivity.this, "VIP2的消费金额不能小于VIP1,VIP2的折扣不能大于VIP1", Toast.LENGTH_LONG).show();
							return;
						} else if((MemberSettingActivity.this.vip3Price>0&&MemberSettingActivity.this.vip3Discount>0)&&(MemberSettingActivity.this.vip3Price<inputPrice||MemberSettingActivity.this.vip3Discount>inputDiscount)){
							Toast.makeText(MemberSettingActivity.this, "VIP2的消费金额不能大于VIP3,VIP2的折扣不能小于VIP3", Toast.LENGTH_LONG).show();
							return;
						} else if(inputDiscount<0||inputDiscount>10){
							Toast.makeText(MemberSettingActivity.this, "折扣必须在0-10之间", Toast.LENGTH_LONG).show();
							return;
						}
						StoreTo.updateStoreVip(2, inputPrice, inputDiscount);
					} else if(selectedVip == 3) {
						String vip3Price = priceInput.getText().toString().trim();
						String vip3Discount = discountInput.getText().toString().trim();
						inputPrice = Double.parseDouble(vip3Price);
						inputDiscount = Double.parseDouble(vip3Discount);
						// The level-3 check compares only with level 2: the spend must not be
						// lower and the discount must not be higher.
						if((MemberSettingActivity.this.vip2Price>0&&MemberSettingActivity.this.vip2Discount>0)&&(MemberSettingActivity.this.vip2Price>inputPrice||MemberSettingActivity.this.vip2Discount<inputDiscount)){
							Toast.makeText(MemberSettingActivity.this, "VIP3的消费金额不能小于VIP2,VIP3的折扣不能大于VIP2", Toast.LENGTH_LONG).show();
							return;
						} else if(inputDiscount<0||inputDiscount>10){
							Toast.makeText(MemberSettingActivity.this, "折扣必须在0-10之间", Toast.LENGTH_LONG).show();
							return;
						}
						StoreTo.updateStoreVip(3, inputPrice, inputDiscount);
					}
				}catch (Exception e) {
						Toast.makeText(MemberSettingActivity.this, "输入价格或折扣的格式错误！",Toast.LENGTH_LONG).show();
						return;

				}
				// After a valid request is sent, the flag is set back to true so the explicit
				// dismiss below really closes the dialog.
				try {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 设置mShowing值，欺骗android系统
					field.set(dialog, true); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				try {
					// The flag may still be false from an earlier rejected confirm, so it is
					// restored before dismissing; otherwise Cancel could not close the dialog.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 设置mShowing值，欺骗android系统
					field.set(dialog, true); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Turning verification on asks for confirmation first, while turning it off sends the request
	 * at once. Either way the icon changes only when the code 3 reply arrives.
	 */
	private void requestVerifyToggle(){
		// The icon is not changed here; it changes only when the reply comes back.
		final ConfirmDialog dialog = new ConfirmDialog(this, "MemberDetailActivity", 1);
		if(verifyEnabled == 0){
			dialog.setTitle("确认开启？");
			dialog.setMessage("开启验证后，买家需在您的同意申请后，才能成为您的会员！");
			dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
				public void onClick() {
					dialog.dismiss();
					waitingLayout.setVisibility(View.VISIBLE);
					StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 3);
					StoreTo.updateStoreYz(1);
				}
			}, "确定");
			dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
				public void onClick() {dialog.dismiss();
				}
			}, "取消");
			dialog.show();	
		}else{
			waitingLayout.setVisibility(View.VISIBLE);
			StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 3);
			StoreTo.updateStoreYz(0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no network the activity closes before any layout is set, so no views or handler
		// replies are involved.
		boolean avilable = NetworkUtil.checkNetworkAvailable(this);
		if (!avilable) {
			finish();
			return;
		}
		setContentView(R.layout.membersetting_activity);
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("会员设置", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Reset so the VIP switch stays locked until the code 1 reply reports existing levels.
		vipLoaded = false;
		
		vip1Row = (RelativeLayout)findViewById(R.id.vip1_rl); 
		vip2Row = (RelativeLayout)findViewById(R.id.vip2_rl);
		vip3Row = (RelativeLayout)findViewById(R.id.vip3_rl);
		vip1Hint = (TextView)findViewById(R.id.vip_textview1);
		vip2Hint = (TextView)findViewById(R.id.vip_textview2);
		vip3Hint = (TextView)findViewById(R.id.vip_textview3);
		
		verifyLayout = (RelativeLayout) findViewById(R.id.yanzheng_rl);
		vip1Layout = (RelativeLayout) findViewById(R.id.member_vip1);
		vip2Layout = (RelativeLayout) findViewById(R.id.member_vip2);
		vip3Layout = (RelativeLayout) findViewById(R.id.member_vip3);

		vip1PriceView = (TextView) findViewById(R.id.vip1_money);
		vip2PriceView = (TextView) findViewById(R.id.vip2_money);
		vip3PriceView = (TextView) findViewById(R.id.vip3_money);

		vip1DiscountView = (TextView) findViewById(R.id.vip1_dazhe);
		vip2DiscountView = (TextView) findViewById(R.id.vip2_dazhe);
		vip3DiscountView = (TextView) findViewById(R.id.vip3_dazhe);
		
		verifyIcon = (ImageView)findViewById(R.id.yanzheng);
		vipSwitchIcon = (ImageView)findViewById(R.id.vip_btn);
		vipLayout = (RelativeLayout)findViewById(R.id.vip_rl);
		
		waitingLayout = (LinearLayout)findViewById(R.id.xunxin_waiting);
		
		// The level request is sent while the switch icons below are still being drawn from the
		// cached StorePrefs values.
		waitingLayout.setVisibility(View.VISIBLE);
		StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 1);
		StoreTo.requestStoreVip();//获取会员等级折扣
		
		verifyEnabled = StorePrefs.getInstance().getStoreYz();
		updateVerifyIcon();
		
		vipEnabled = StorePrefs.getInstance().getMemberVip();
		updateVipIcon();
		
		verifyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestVerifyToggle();
			}
		});
		
		vipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning the switch on requires loaded levels, while turning it off is always
				// allowed; the value sent is the opposite of the current state.
				if(vipEnabled == 0){
					if(!vipLoaded){
						Toast.makeText(MemberSettingActivity.this, "请先设置等级打折再开启！", Toast.LENGTH_LONG).show();
						return;
					}
					waitingLayout.setVisibility(View.VISIBLE);
					StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 2);
					StoreTo.updateMemberVip(1);
				}else{
					waitingLayout.setVisibility(View.VISIBLE);
					StoreHttpInterface StoreTo = new StoreHttpInterface(MemberSettingActivity.this, responseHandler, 2);
					StoreTo.updateMemberVip(0);
				}
				
			}
		});
		
		vip1Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedVip = 1;
				showVipEditDialog();
			}
		});
		vip2Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedVip = 2;
				showVipEditDialog();
			}
		});
		vip3Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedVip = 3;
				showVipEditDialog();
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Drops any queued replies for codes 1 to 4 so handleMessage does not touch this
		// activity's views after it is destroyed.
		responseHandler.removeMessages(1);
		responseHandler.removeMessages(2);
		responseHandler.removeMessages(3);
		responseHandler.removeMessages(4);
		super.onDestroy();
	}
	
}
