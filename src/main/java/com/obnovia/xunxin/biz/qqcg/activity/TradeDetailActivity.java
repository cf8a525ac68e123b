/*
 * Loads the account's trade records over HTTP and lists them newest first. onCreate shows the
 * loading view and starts syncTrades(0). resultHandler receives the reply and turns each JSON
 * entry of "datas" into a payment row, plus a second withdrawal row when the payment has one. It
 * sorts the shared records list and hands it to TradeAdapter.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.db.dao.MemberDao;
import app.model2.PaymentRecord;
import app.net.IncomeHttpInterface;
import app.net.result.HttpResult;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.TradeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.TradeRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeDetailActivity extends BaseActivity2{
	private ListView listView;
	private TradeAdapter adapter;
	private LinearLayout loadingLayout;
	private Context context;
	private TextView emptyView;
	
	/**
	 * Filled only by resultHandler, sorted in place there, then given to the adapter.
	 */
	private List<TradeRecord> records=new ArrayList<TradeRecord>();
	
	private TitleBar2 titleBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradedetail_activity);
		
		context=this;
		
		titleBar = getTitleBar();
		titleBar.setTitle("账单记录", Color.rgb(255, 255, 255));
		
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TradeDetailActivity.this.finish();
			}
		});
		
		loadingLayout = getLoadingLayout();
		listView=(ListView) findViewById(R.id.newlist);
		emptyView = (TextView) findViewById(R.id.noresult);
		adapter=new TradeAdapter(this);
		listView.setAdapter(adapter);
		// The loading view stays up until message 0 arrives, which hides it whether or not the
		// request succeeded.
		loadingLayout.setVisibility(View.VISIBLE);
		/**
		 * 查询所有账单
		 */
		IncomeHttpInterface http=new IncomeHttpInterface(context,resultHandler,0);
		http.syncTrades(0);
		
	}
	private Handler resultHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadingLayout.setVisibility(View.GONE);
				Bundle bld = msg.getData();
				HttpResult ret = (HttpResult) bld.getSerializable("result");
				// An unsuccessful result only hides the loading view; nothing else changes.
				if (ret.isSuccess()) {
					try {
						JSONArray arr=ret.getJson().getJSONArray("datas");
						for(int i=0;i<arr.length();i++)
						{
							JSONObject obj=arr.getJSONObject(i);
							PaymentRecord pr=new PaymentRecord(obj);
							TradeRecord paymentRow=new TradeRecord();
							// Any exception while building a row, such as from a JSON read or the
							// member lookup, jumps to the catch below and ends the loop; rows
							// already added stay in records.
							paymentRow.avatarUrl=MemberDao.getInstance().getMember(pr.memberId).memberAvatar;
							paymentRow.name= NameFormatter.format(pr.memberId);
							paymentRow.orderNo=pr.tradeNo;//单号
							paymentRow.time=pr.finishTime;//时间
							paymentRow.amount= pr.totalFee;//钱
							paymentRow.payType= pr.type;//付款方式
							// tradeType 1 marks a payment row and withdrawal rows use 2; state is
							// left unset on payment rows.
							paymentRow.tradeType=1;
							// The month is the first two characters of the "MM月dd日" text parsed as
							// an int, so "03月15日" gives 3.
							paymentRow.month= Integer.valueOf(DateUtil.formatSecondsTime(paymentRow.time,"MM月dd日").substring(0,2));//月份
							records.add(paymentRow);
							
							// A withdrawal row is added only when incomeState is above zero (withdrawn or in
							// progress). It carries the payment's amount and the withdrawal state.
							if(pr.incomeState>0)//判断是否有提现
							{
								TradeRecord withdrawalRow=new TradeRecord();
								withdrawalRow.name="提现";
								withdrawalRow.orderNo=pr.tradeNo;//单号
								withdrawalRow.time=pr.incomeTime;//提取时间
								withdrawalRow.state=pr.incomeState;//提现记录
								withdrawalRow.amount= pr.totalFee;//金额
								withdrawalRow.payType= pr.type;//付款方式
								withdrawalRow.month= Integer.valueOf(DateUtil.formatSecondsTime(withdrawalRow.time,"MM月dd日").substring(0,2));//月份
								withdrawalRow.tradeType=2;
								records.add(withdrawalRow);
							}
							if(records.size()==0){
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							} else {
								//对列表进行排序
								Collections.sort(records,new DateDescComparator());
								adapter.setTrades(records);
								adapter.notifyDataSetChanged();
								emptyView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Orders rows by time, largest first. Times 200 and 100 give compare(100-row, 200-row) = 100,
	 * a positive result that puts the 200 row ahead.
	 */
	private class DateDescComparator implements Comparator<TradeRecord> {
		@Override
		public int compare(TradeRecord lhs, TradeRecord rhs) {
			//倒序
			return rhs.time-lhs.time;
		}

	}
}
