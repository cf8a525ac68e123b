/*
 * Shows a payment result screen and forwards WeChat payment results to the rest of the app. The
 * launching intent, and any later intent delivered to the reused activity, is handed to the SDK,
 * which calls onResp. For the response type checked there, the result code is broadcast inside
 * this app on one of two actions. The static payMode field chooses the action, so the code that
 * starts a payment must set payMode before the result arrives.
 */
package com.obnovia.xunxin.biz.qqcg.wxapi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class WXPayEntryActivity extends BaseActivity2 implements IWXAPIEventHandler{
	
	private IWXAPI api;
	/**
	 * A static field shared by the whole process. Values other than 0 or 1 make no broadcast, but
	 * the activity still finishes.
	 */
	public static int payMode = 0;//0、1分别对应不同的支付结果广播

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpayentry_activity);
		
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("微信支付结果",Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						WXPayEntryActivity.this.finish();
						
					}
				});
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent() pointing at the newest result rather than
		// the first one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		// Responses of any other type are only logged, and the activity stays open until the back
		// button is pressed.
		if (resp.getType() == 5) {//微信支付
			Intent broadcastIntent = null;
			if(payMode == 0){
				broadcastIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay");
			}else if(payMode == 1){
				broadcastIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay1");
			}
			if(broadcastIntent != null){
				// The payload is only the raw errCode, so receivers have to interpret success,
				// cancel and failure themselves.
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("errCode", resp.errCode);
				this.sendBroadcast(broadcastIntent);
			}
			this.finish();
		}
	}
}
