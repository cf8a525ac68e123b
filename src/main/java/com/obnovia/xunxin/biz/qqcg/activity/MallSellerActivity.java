/*
 * Lists the sellers returned by SellerDao.getSellers(1) and opens a chat with the seller the user
 * taps. A broadcast receiver registered in onCreate for the DownMallSellerData action reloads the
 * list from the DAO and refreshes the adapter; onDestroy unregisters it. The sellers field is
 * shared by the adapter and the click handler, and both are replaced together on reload.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.db.dao.SellerDao;
import app.model2.Seller;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.MallSellerAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

public class MallSellerActivity extends BaseActivity2 {
	
	
	private ListView sellerListView;
	private MallSellerAdapter sellerAdapter;
	private List<Seller> sellers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mallseller_activity);
		// Stored so the item click listener can build the chat Intent.
		context = this;
		titleBar = getTitleBar();
		titleBar.setTitle("商城服务",Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MallSellerActivity.this.finish(); 
			}
		});
		
		sellerListView = (ListView) this.findViewById(R.id.sellerlist);

		sellers = SellerDao.getInstance().getSellers(1);
		
		sellerAdapter = new MallSellerAdapter(MallSellerActivity.this);
		sellerAdapter.setSellers(sellers);
		sellerListView.setAdapter(sellerAdapter);

		sellerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos indexes the sellers field, which the receiver replaces together with the
				// adapter's data, so positions match the visible rows.
				Seller seller = sellers.get(pos);
				String jid = seller.memberName;
				// An empty nickname falls back to memberName. For example, role "客服" with nickname
				// "abc" gives the title "商城客服-abc".
				String name = TextUtils.isEmpty(seller.memberNickname) ? jid:seller.memberNickname;
				Intent intent = new Intent(context, ChatDetailActivity.class);
    			intent.putExtra("jid", ""+seller.memberName);
    			intent.putExtra("type", 0);
    			intent.putExtra("title", "商城" + seller.sellerRole + "-" + name);
    			startActivity(intent);
			}
		});

		IntentFilter dataFilter = new IntentFilter();
		dataFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMallSellerData");
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(dataReceiver, dataFilter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads the same query as onCreate and redraws the list.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMallSellerData")){
				sellers = SellerDao.getInstance().getSellers(1);
				sellerAdapter.setSellers(sellers);
				sellerAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private TitleBar2 titleBar = null;
	private Context context;
}
