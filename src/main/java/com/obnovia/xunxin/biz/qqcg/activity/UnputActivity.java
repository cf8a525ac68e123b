/*
 * Shows this store's pending and in-progress withdrawal amounts and lets the user ask for a
 * payout. onCreate sends queryUnput with code 1; the submit button sends companyPayDefault with
 * code 3 after a confirmation. Both replies go to resultHandler. Amounts come from the server as
 * integer hundredths and are shown divided by 100 with two decimals. A code 3 reply refreshes the
 * amounts, starts another code 1 query and shows a success toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.IncomeHttpInterface;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class UnputActivity extends BaseActivity2 {
	
	private Context context;
	private LinearLayout loadingView;
	private TextView totalMoneyView;
	private TextView unputMoneyView;
	private TextView puttingMoneyView;
	private TextView submitButton;
	
	/**
	 * Held in hundredths, as returned by the server. The submit check compares against this raw
	 * value.
	 */
	private int unputMoney=0;
	private int puttingMoney=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unput_activity);
		
		context=this;
		
		loadingView=getLoadingLayout();
		
		TitleBar2 tbar = getTitleBar();
		tbar.setTitle("待提现金额", Color.rgb(255, 255, 255));
		tbar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish();
			} 
		});
		
		totalMoneyView = (TextView) findViewById(R.id.unputmoney);
		((TextView)findViewById(R.id.tv1)).setText(StorePrefs.getInstance().getCurrencySymbol());
		((TextView)findViewById(R.id.tv2)).setText(StorePrefs.getInstance().getCurrencySymbol());
		((TextView)findViewById(R.id.tv12)).setText(StorePrefs.getInstance().getCurrencySymbol());
		puttingMoneyView = (TextView) findViewById(R.id.money_tv1);
		unputMoneyView = (TextView) findViewById(R.id.money_tv2);
		
		submitButton = (TextView) findViewById(R.id.toput);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 100 hundredths is 1.00 in display terms, so a pending balance of 0.99 (99) is
				// refused with the minimum-amount toast.
				if(unputMoney>=100){
					LayoutInflater inflater = LayoutInflater.from(context);
					View view=inflater.inflate(R.layout.income_dialog, null);
					
					((TextView)view.findViewById(R.id.tv1)).setText("是否确定提现"+unputMoneyView.getText().toString()
							+StorePrefs.getInstance().getCurrencyUnit());
					ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.AppBaseTheme );
					new AlertDialog.Builder(ctw)
					.setView(view)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							loadingView.setVisibility(View.VISIBLE);
							// Request code 3 routes the reply to the payout branch of
							// resultHandler.
							new IncomeHttpInterface(context, resultHandler, 3)
							.companyPayDefault(1, 0);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();//提现操作
				}else {
					Toast.makeText(context, "提现金额必须不少于1"+StorePrefs.getInstance().getCurrencyUnit(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		loadingView.setVisibility(View.VISIBLE);
		new IncomeHttpInterface(context, resultHandler, 1)
		.queryUnput();
	}

	private Handler resultHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Payout reply. A failure shows the server message. On success the amounts in the
			// reply are shown at once, and another code 1 query is started to reload them.
			case 3:
				loadingView.setVisibility(View.GONE);
				HttpResult result=(HttpResult) msg.getData().getSerializable("result");
				
				if(!result.isSuccess()){
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
					return;
				}
				
				try {
					JSONObject datas=result.getJson().getJSONObject("datas");
					unputMoney=datas.getInt("unputmoney");
					puttingMoney=datas.getInt("puttingmoney");
					DecimalFormat df=new DecimalFormat("0.00");
					
					// The total is the sum of both raw amounts before scaling, so 12345 plus 500
					// shows as 128.45.
					totalMoneyView.setText(df.format((unputMoney+puttingMoney)/100.0));
					puttingMoneyView.setText(df.format(puttingMoney/100.0));
					unputMoneyView.setText(df.format(unputMoney/100.0));
					
					new IncomeHttpInterface(context, resultHandler, 1)
					.queryUnput();
					//提现申请成功
					Toast.makeText(context, "提现成功！", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			// Reply to queryUnput. Unlike code 3, a failure here is silent and leaves the previous
			// values on screen.
			case 1:
				loadingView.setVisibility(View.GONE);
				result=(HttpResult) msg.getData().getSerializable("result");
				
				if(!result.isSuccess()){
					return;
				}
				
				try {
					JSONObject datas=result.getJson().getJSONObject("datas");
					unputMoney=datas.getInt("unputmoney");
					puttingMoney=datas.getInt("puttingmoney");
					DecimalFormat df=new DecimalFormat("0.00");
					
					totalMoneyView.setText(df.format((unputMoney+puttingMoney)/100.0));
					puttingMoneyView.setText(df.format(puttingMoney/100.0));
					unputMoneyView.setText(df.format(unputMoney/100.0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	
}
