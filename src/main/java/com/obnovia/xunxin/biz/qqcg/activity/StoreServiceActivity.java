/*
 * Shows the store's service menu, with rows for store information, about and store payment, each
 * opening its own screen. onCreate reads payState from SellerDao for the current username before
 * findViews and bindListeners. That order matters because bindListeners sets the pay row's
 * visibility once, from that value. Only a payState of 1 shows the pay row and lets it open
 * StorePayActivity.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.db.dao.SellerDao;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StoreServiceActivity extends BaseActivity2 {

	/**
	 * 门店信息
	 */
	private LinearLayout infoLayout;
	/**
	 * 关于寻信
	 */
	private LinearLayout aboutLayout;
	/**
	 * 门店支付
	 */
	private LinearLayout payLayout;
	
	/**
	 * Stays 0 until onCreate loads it; any value other than 1 hides payment.
	 */
	private int payState = 0;

	

	/**
	 * 绑定监听器
	 */
	private void bindListeners() {
		infoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StoreServiceActivity.this, StoreInformationActivity.class);
				startActivity(intent);
			}
		});
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StoreServiceActivity.this, StoreXunxinLookInfoActivity.class);
				startActivity(intent);
				
			}
		});
		payLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked again at click time, even though the row is already hidden when payState
				// is not 1.
				if(payState ==1 ){
					Intent intent = new Intent();
					intent.setClass(StoreServiceActivity.this, StorePayActivity.class);
					startActivity(intent);
				}
			}
		});
		if(payState == 1){
			payLayout.setVisibility(View.VISIBLE);
		}
		else{
			payLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 寻找View
	 */
	private void findViews() {
		infoLayout = (LinearLayout) findViewById(R.id.men_store_info_ll);
		aboutLayout = (LinearLayout) findViewById(R.id.about_store_info_ll);
		payLayout = (LinearLayout) findViewById(R.id.about_store_pay_ll);
		
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_service_activity);
		TitleBar2 store_title = getTitleBar();
		store_title.setTitle("服务中心", Color.rgb(255, 255, 255));
		store_title.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StoreServiceActivity.this.finish();
					}
				});

		// Must come before bindListeners, or the pay row's visibility would be decided from the
		// default 0.
		String accountId = AppSettings.getInstance().getUsername();
		payState = SellerDao.getInstance().getSellerAdmin(accountId);
		findViews();
		bindListeners();

	}

}
