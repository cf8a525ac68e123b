/*
 * Receives the results that the WeChat SDK reports back to this app for sharing and login
 * requests. onCreate creates and registers the SDK handle and passes it the launching intent, and
 * the SDK then reports the outcome through onResp. onResp reacts to the result code and the
 * request type. It shows a toast for shares, cancellations and denials, and broadcasts a
 * successful login code inside this app. The activity then closes itself.
 */
package com.obnovia.xunxin.biz.qqcg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obnovia.xunxin.biz.qqcg.activity.MainActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	/**
	 * The SDK handle is built before super.onCreate, so handling the intent is the first thing
	 * this activity does.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Requests that WeChat starts are ignored; only responses are acted on.
	 */
	public void onReq(BaseReq arg0) {
	}

	public void onResp(BaseResp resp) {
		// Result codes other than the three handled below fall to default, which gives no feedback
		// but still reaches finish().
		switch (resp.errCode) {

		case BaseResp.ErrCode.ERR_OK:
			// A share response (COMMAND_SENDMESSAGE_TO_WX) is treated as a share result. Every other type is cast to SendAuth.Resp, so
			// any other response type reaching here fails the cast.
			if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
				if (MainActivity.getInstance() != null) {
					Toast.makeText(MainActivity.getInstance(), "分享成功",
							Toast.LENGTH_SHORT).show(); // 分享成功
				}
			} else {
				// The code from a successful auth response is the only data sent on.
				String code = ((SendAuth.Resp) resp).code;
				Intent broadcastIntent = new Intent(
						"com.obnovia.xunxin.biz.qqcg.intent.action.wxbind");
				// Limiting the broadcast to this package means only receivers inside this app get
				// the code.
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("code", code);
				this.sendBroadcast(broadcastIntent);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
				if (MainActivity.getInstance() != null) {
					Toast.makeText(MainActivity.getInstance(), "取消关联微信",
							Toast.LENGTH_SHORT).show(); // 取消关联微信
				}
			} else {
				// A cancelled non-share request gives the same message as a cancelled share, but
				// without the null check on the main activity.
				Toast.makeText(MainActivity.getInstance(), "取消关联微信",
						Toast.LENGTH_SHORT).show(); // 取消关联微信
			}
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
				if (MainActivity.getInstance() != null) {
					Toast.makeText(MainActivity.getInstance(), "关联微信失败",
							Toast.LENGTH_SHORT).show(); // 关联微信失败
				}
			} else {
				Toast.makeText(MainActivity.getInstance(), "关联微信失败",
						Toast.LENGTH_SHORT).show(); // 关联微信失败
			}
			break;
		default:
			break;
		}
		// Every path ends here, so the activity never stays on screen after one response.
		finish();
	}

}
