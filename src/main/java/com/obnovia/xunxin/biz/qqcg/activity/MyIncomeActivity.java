/*
 * Shows the store's income and links it to a WeChat account for payouts. Each onResume asks the
 * server, through IncomeHttpInterface with request code 1, for the pending and paid totals and the
 * binding state, and resultHandler fills in the views. Tapping the bind row sends a WeChat
 * SendAuth request. The returned code arrives as a broadcast at wxBindReceiver, which passes it to
 * bindWeixin under code 2; resultHandler then updates the label. bindState is set by both handler
 * cases and read by the bind click listener to decide whether to ask before rebinding.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.IncomeHttpInterface;
import app.net.result.HttpResult;
import app.broadcast.StorePrefs;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：我的收入
 */
public class MyIncomeActivity extends BaseActivity2 {

	/**
	 * Set to this in onCreate and used by the anonymous listeners, since inside onReceive the name
	 * context refers to the method parameter instead.
	 */
	private Context context;
	/**
	 * Amounts are integers in hundredths of the currency unit, so 1050 is shown as 10.50.
	 */
	private int unputMoney = 0;
	private int putedMoney = 0;
	/**
	 * 1 means a WeChat account is bound; any other value is treated as unbound.
	 */
	private int bindState = 0;

	private LinearLayout loadingLayout;
	private TextView unputMoneyText;
	private TextView putedMoneyText;
	private RelativeLayout unputLayout;
	private RelativeLayout putedLayout;
	private RelativeLayout bindLayout;
	private TextView bindText;
	private RelativeLayout orderLayout;
	
	private IWXAPI wxApi;

	// 处理结果
	private Handler resultHandler = new Handler(){

		// The msg.what values match the request codes given to IncomeHttpInterface: 1 for the
		// income query, 2 for WeChat binding. Both cases hide the loading layer first, whatever
		// the outcome.
		@Override
		public void handleMessage(Message msg) {

			HttpResult result;
			switch (msg.what) {
			case 1:			// 查询收入
				loadingLayout.setVisibility(View.GONE);
				// The result is read from the "result" key of the message bundle and is used
				// without a null check.
				result = (HttpResult)msg.getData().getSerializable("result");
				if (result.isSuccess()){
					try {
						JSONObject json = result.getJson().getJSONObject("datas");
						unputMoney = json.getInt("unputmoney");
						putedMoney = json.getInt("putedmoney");
						bindState = json.getInt("bind");

						// Example: unputMoney 1050 becomes 10.5 and is formatted as "10.50"; 0
						// shows as "0.00".
						DecimalFormat df = new DecimalFormat("0.00");
						unputMoneyText.setText(df.format(unputMoney/100.0));
						putedMoneyText.setText(df.format(putedMoney/100.0));

						if (bindState == 1){
							String nick = json.getString("wx_nickname");
							// The server may send the literal text "null" as the nickname, so that
							// value and an empty one both fall back to the plain "bound" label.
							if (!TextUtils.isEmpty(nick) && !nick.equals("null")){
								bindText.setText("已绑定－" + nick);
							}else{
								bindText.setText("已绑定");
							}
						}else{
							bindText.setText("未绑定");
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据解析错误！", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

				}else{
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}

				break;
			case 2:			// 绑定微信号
				loadingLayout.setVisibility(View.GONE);
				result = (HttpResult)msg.getData().getSerializable("result");
				if (result.isSuccess()){
					try {
						JSONObject json = result.getJson().getJSONObject("datas");
						String nick = json.getString("wx_nickname");
						// Setting this to 1 makes the next tap on the bind row ask for
						// confirmation before rebinding.
						bindState = 1;
						if (!TextUtils.isEmpty(nick) && !nick.equals("null")){
							bindText.setText("已绑定－" + nick);
						}else{
							bindText.setText("已绑定");
						}
						Toast.makeText(context, "绑定成功！", Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						Toast.makeText(context, "数据解析错误！", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

				}else{
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}

				break;
			}
		}
	};

	// 微信绑定回调广播
	private BroadcastReceiver wxBindReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.wxbind")){
				loadingLayout.setVisibility(View.VISIBLE);
				// This is the authorization code WeChat returns. It is sent to the server, whose
				// reply comes back to resultHandler as case 2.
				String code = intent.getStringExtra("code");		// 从微信获取的返回码
				// MyIncomeActivity.this.context is needed because the onReceive parameter hides
				// the field.
				IncomeHttpInterface hi = new IncomeHttpInterface(MyIncomeActivity.this.context, resultHandler, 2);
				hi.bindWeixin(code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myincome_activity);

		// The app must be registered with WeChat before sendReq is called in the bind listener.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");

		context = this;
		loadingLayout = this.getLoadingLayout();

		TitleBar2 titleBar = this.getTitleBar();
		titleBar.setTitle("我的收入", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn , new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		((TextView)findViewById(R.id.ptv1)).setText(StorePrefs.getInstance().getCurrencySymbol());
		((TextView)findViewById(R.id.ptv2)).setText(StorePrefs.getInstance().getCurrencySymbol());

		unputMoneyText = (TextView)findViewById(R.id.unputmoney);
		putedMoneyText = (TextView)findViewById(R.id.putedmoney);
		unputLayout = (RelativeLayout)findViewById(R.id.unputrl);
		putedLayout = (RelativeLayout)findViewById(R.id.putedrl);
		bindLayout = (RelativeLayout)findViewById(R.id.bindrl);
		bindText = (TextView)findViewById(R.id.bindtv);
		orderLayout = (RelativeLayout)findViewById(R.id.orderrl);

		unputLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UnputActivity.class);
				startActivity(intent);
			}
		});

		putedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, IncomeDetailActivity.class);
				startActivity(intent);
			}
		});

		// 用户绑定微信号
		bindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // There are three outcomes: WeChat not installed, an installed version too old for
                // this API level, or a supported version, which starts the auth flow.
                if (!wxApi.isWXAppInstalled()) {
                	Toast.makeText(context, "您还没有安装微信,暂不支持此功能!", Toast.LENGTH_SHORT).show(); 
                } else if (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.OPENID_SUPPORTED_SDK_INT) {
                	// If an account is already bound, a confirmation dialog comes first because
                	// rebinding sends payouts to another account. Otherwise the auth request is
                	// sent at once.
                	if (bindState == 1){
                		LayoutInflater inflater = LayoutInflater.from(context);
                    	View rootView = inflater.inflate(R.layout.store_dialog, null);
                    	
                    	TextView title = (TextView)rootView.findViewById(R.id.tv_title);
                    	title.setText("是否重新绑定微信？");
                    	
                    	EditText content = (EditText)rootView.findViewById(R.id.tv_content);
                    	content.setEnabled(false);
                    	content.setText("重新绑定微信后将提现到不同账号，请注意选择！");
                    	
                    	// Wrapping the context with AppBaseTheme makes the dialog use the app's
                    	// theme.
                    	Context ctx = new ContextThemeWrapper(context, R.style.AppBaseTheme);
            			new AlertDialog.Builder(ctx).setView(rootView)
            			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						dialog.dismiss();
	    						// The loading layer is shown here and hidden only when
	    						// resultHandler receives the bind result in case 2.
	    						loadingLayout.setVisibility(View.VISIBLE);
	    		                final SendAuth.Req req = new SendAuth.Req();
	    		                req.scope = "snsapi_userinfo";
	    		                // WeChat echoes the state value back in its auth response. This
	    		                // branch and the unbound branch below use the same scope and
	    		                // state.
	    		                req.state = "qqcgbiz";
	    		                wxApi.sendReq(req);
	    					}
	    				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
                	}else{
                		loadingLayout.setVisibility(View.VISIBLE);
		                final SendAuth.Req req = new SendAuth.Req();
		                req.scope = "snsapi_userinfo";
		                req.state = "qqcgbiz";
		                wxApi.sendReq(req);
                	}
	            } else {
	                Toast.makeText(context, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT).show();
	            }
			}
		});

		orderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TradeDetailActivity.class);
				startActivity(intent);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.wxbind");
		// RECEIVER_NOT_EXPORTED is available from API 33. It keeps other apps' broadcasts from
		// reaching this receiver; older versions use the call without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(wxBindReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(wxBindReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {

		// Matches the registration in onCreate; the receiver is active for the whole lifetime of
		// the activity.
		unregisterReceiver(wxBindReceiver);

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// 查询我的收入
		loadingLayout.setVisibility(View.VISIBLE);
		// Running the query on every resume refreshes the totals after the user returns from the
		// unput, detail or trade screens.
		IncomeHttpInterface hi = new IncomeHttpInterface(context, resultHandler, 1);
		hi.queryIncome();

	}

}
