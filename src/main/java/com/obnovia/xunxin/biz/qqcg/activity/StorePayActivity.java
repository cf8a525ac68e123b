/*
 * Shows the store's cash, Alipay and WeChat payment switches from the StoreInfo in StorePrefs,
 * with taps handled only on the cash and WeChat switches. A tap sends the flipped value through
 * StoreHttpInterface.updateStoreField, tagged with request code 1 for cash or 2 for WeChat, and
 * that code comes back to payHandler as msg.what. The value sent is kept in cashPaySent or
 * wxPaySent, and the icon and payConfig change only after the server reports success. Turning one
 * method off is refused while the other is off.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;
import app.net.StoreHttpInterface;
import app.net.result.HttpResult;

import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StorePayActivity extends BaseActivity2 {

	private Context context;
	private ImageView cashPayButton,alipayButton,wxPayButton;
	private StoreInfo payConfig;
	/**
	 * The last value sent for each switch, 1 for on and 0 for off, read by payHandler when the
	 * result arrives.
	 */
	private int cashPaySent,wxPaySent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.storepayactivity);
		context=this;
		TitleBar2 titleBar = getTitleBar(); 
		titleBar.setTitle("支付方式", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		payConfig=StorePrefs.getInstance().getStoreInfo();
		cashPayButton=(ImageView)findViewById(R.id.cashpaybtn);
		alipayButton=(ImageView)findViewById(R.id.alipaybtn);
		wxPayButton=(ImageView)findViewById(R.id.wxpaybtn);

		if(payConfig.cashPay==1){
			cashPayButton.setImageResource(R.drawable.xunxin_open);
		}else{
			cashPayButton.setImageResource(R.drawable.xunxin_close);
		}

		if(payConfig.alipay==1){
			alipayButton.setImageResource(R.drawable.xunxin_open);
		}else{
			alipayButton.setImageResource(R.drawable.xunxin_close);
		}


		if(payConfig.wxPay==1){
			wxPayButton.setImageResource(R.drawable.xunxin_open);
		}else{
			wxPayButton.setImageResource(R.drawable.xunxin_close);
		}

		cashPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				StoreHttpInterface storeHttp = new StoreHttpInterface(context, payHandler, 1);
				String cashPayInt ="";
				// With cashPay 1 and wxPay 0 the tap only shows a toast and sends nothing; with
				// cashPay 0 it sends "1".
				if(payConfig.cashPay==1){
					if(payConfig.wxPay!=1){
						Toast.makeText(StorePayActivity.this, "必须至少开启一种支付方式！", Toast.LENGTH_LONG).show();
						return;
					}
					cashPayInt="0";
				}else{
					cashPayInt="1";				
				}
				cashPaySent="1".equals(cashPayInt)?1:0;
				storeHttp.updateStoreField("cashpay", cashPayInt);
			}
		});

		wxPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				StoreHttpInterface storeHttp = new StoreHttpInterface(context, payHandler, 2);
				String wxPayInt ="";
				// Mirrors the cash switch: turning WeChat off is refused unless cash is on.
				if(payConfig.wxPay==1){
					if(payConfig.cashPay!=1){
						Toast.makeText(StorePayActivity.this, "必须至少开启一种支付方式！", Toast.LENGTH_LONG).show();
						return;
					}
					wxPayInt="0";
				}else{
					wxPayInt="1";				
				}
				wxPaySent="1".equals(wxPayInt)?1:0;
				storeHttp.updateStoreField("wxpay", wxPayInt);
			}
		});

	}


	/**
	 * On success the flag and icon are set to match what was sent. Broadcast errors are only
	 * logged and do not undo the toggle. On failure, res.message is shown.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);    
			HttpResult res=null;
			switch (msg.what) {	
			case 1:          //更新现金支付开关的结果
				res=(HttpResult)msg.getData().getSerializable("result");
				if(res.isSuccess()){
					if(cashPaySent==0){
						cashPayButton.setImageResource(R.drawable.xunxin_close);
						payConfig.cashPay=0;
					}else{
						cashPayButton.setImageResource(R.drawable.xunxin_open);
						payConfig.cashPay=1;
					}
					try{
						// Only the cash result also posts sync command 14.
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 202, "商铺信息");
						XunXinBizApplication.postSyncCommand(14);						
					}catch(Exception e){
						e.printStackTrace();
					}

					// This local storerefresh broadcast is sent only for the cash switch, after
					// the try block, so it still goes out if the broadcast calls throw.
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
					sendBroadcast(intent);
					return;
				}
				break;
			case 2:          //更新微信支付开关的结果
				res=(HttpResult)msg.getData().getSerializable("result");
				if(res.isSuccess()){
					if(wxPaySent==0){
						wxPayButton.setImageResource(R.drawable.xunxin_close);
						payConfig.wxPay=0;
					}else{
						wxPayButton.setImageResource(R.drawable.xunxin_open);
						payConfig.wxPay=1;
					}
					try{
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 202, "支付方式");
					}catch(Exception e){
						e.printStackTrace();
					}
					return;
				}
				break;
			// Unknown message codes return without a toast.
			default:
				return;
			}
			Toast.makeText(context, res.message, Toast.LENGTH_LONG).show();
		}
	};

}
