/*
 * Shows the store's profile read from StorePrefs: logo, name, address, phone and whether a map
 * position is marked. initViews binds the views and fills them once. onResume fills the same
 * fields again from a fresh StorePrefs read, so changes made in the edit screen appear on return.
 * Both the address button and the marked label open a map screen chosen by the map type setting,
 * passing the stored coordinates.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.StoreInfo;
import app.broadcast.StorePrefs;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StoreInformationActivity extends BaseActivity2 {
	private ImageView logoView;
	private TextView titleView;
	private TextView markedLabel;
	private TextView telView;
	private TextView addressView;
	private ImageView addressButton;
	private TextView markedAddressView;
	/**
	 * Replaced on every onResume, so the edit button and map clicks always use the latest stored
	 * profile.
	 */
	private StoreInfo store=null;

	private void initViews() {
		store = StorePrefs.getInstance().getStoreInfo();
		logoView = (ImageView) findViewById(R.id.store_logo_iv);
		titleView = (TextView) findViewById(R.id.store_title_tv);
		telView = (TextView) findViewById(R.id.store_tel_tv);
		addressView = (TextView) findViewById(R.id.store_address_tv);
		addressButton = (ImageView) findViewById(R.id.store_address);
		// The logo is requested only when a non-empty image URL is stored in label.
		if (store != null && !"".equals(store.label)) {
			ImageLoader.getInstance().displayImage(store.label, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
		}
		markedLabel=(TextView)findViewById(R.id.biaozhi_tv);
		markedAddressView=(TextView)findViewById(R.id.biaozhi_address_tv);
		// Latitude and longitude both 0.0 mean no position is marked; a single zero coordinate,
		// e.g. latitude 0.0 with longitude 116.4, still counts as marked.
		if(store.latitude == 0.0 && store.longitude == 0.0) {
			markedLabel.setText("未标注");
			markedAddressView.setVisibility(View.GONE);
		}else {
			markedLabel.setText("已标注");
			markedAddressView.setVisibility(View.VISIBLE);
			markedAddressView.setText("标注地址:"+store.position);
		}
		titleView.setText(store.storeName);
		addressView.setText(store.address);
		telView.setText(store.storeTel);
		addressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=null;
				// Map type "2", compared ignoring case, opens GoogleMapViewActivity; any other
				// value opens BaiDuMapViewActivity.
				if(StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
					intent =new Intent(StoreInformationActivity.this, GoogleMapViewActivity.class);
				}else {
					intent =new Intent(StoreInformationActivity.this, BaiDuMapViewActivity.class);
				}
				
				// Coordinates are sent as strings, so the map screens receive them as text extras,
				// not doubles.
				intent.putExtra("longitude", String.valueOf(store.longitude));
				intent.putExtra("latitude", String.valueOf(store.latitude));
				intent.putExtra("address", store.position);
				
				startActivity(intent);
			}
		});
		
		// Does exactly what the address button does, so a change to one listener should be made to
		// both.
		markedLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				Intent intent=null;
				if(StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
					intent =new Intent(StoreInformationActivity.this, GoogleMapViewActivity.class);
				}else {
					intent =new Intent(StoreInformationActivity.this, BaiDuMapViewActivity.class);
				}
				
				intent.putExtra("longitude", String.valueOf(store.longitude));
				intent.putExtra("latitude", String.valueOf(store.latitude));
				intent.putExtra("address", store.position);
				
				startActivity(intent);

			}
		});
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_information_activity);
		TitleBar2 titlebar = getTitleBar();
		titlebar.setTitle("门店资料", Color.rgb(255, 255, 255));
		titlebar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebar.setRightButton("编辑", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreInformationActivity.this, StoreEditorInformationActivity.class);
				// The whole StoreInfo object is passed as an extra under "storeData" for the
				// editor to start from.
				intent.putExtra("storeData", store);
				startActivity(intent);
			}
		});

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading here picks up edits saved while the editor was open; the view references from
		// initViews are reused.
		store = StorePrefs.getInstance().getStoreInfo();
		if (store != null && !"".equals(store.label)) {
			ImageLoader.getInstance().displayImage(store.label, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
		}
		
		if(store.latitude == 0.0 && store.longitude == 0.0) {
			markedLabel.setText("未标注");
			markedAddressView.setVisibility(View.GONE);
		}else {
			markedLabel.setText("已标注");
			markedAddressView.setVisibility(View.VISIBLE);
			markedAddressView.setText("标注地址:"+store.position);
		}
		
		titleView.setText(store.storeName);
		addressView.setText(store.address);
		telView.setText(store.storeTel);
	}
}
