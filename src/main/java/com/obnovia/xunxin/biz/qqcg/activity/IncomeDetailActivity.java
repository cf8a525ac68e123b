/*
 * Lists completed withdrawals, newest first. onCreate shows the loading layout and requests income
 * records with code 0. The handler turns each record whose state is above 1 into a TradeRecord,
 * sorts the records by time and shows either the list or the empty-result view.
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

import app.model2.PaymentRecord;
import app.net.IncomeHttpInterface;
import app.net.result.HttpResult;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.TradeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.TradeRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现记录列表
 * 
 */
public class IncomeDetailActivity extends BaseActivity2 {
	private Context context;
	private TradeAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private LinearLayout loadingLayout;
	private TitleBar2 titleBar = null;
	private List<TradeRecord> items = new ArrayList<TradeRecord>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradedetail_activity);
		context = IncomeDetailActivity.this;
		
		titleBar = getTitleBar();
		titleBar.setTitle("已提现", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		loadingLayout = getLoadingLayout();
		listView = (ListView)findViewById(R.id.newlist);
		emptyView = (TextView)findViewById(R.id.noresult);
		adapter = new TradeAdapter(this);
		listView.setAdapter(adapter);
		loadingLayout.setVisibility(View.VISIBLE);
		new IncomeHttpInterface(context, handler, 0).getIncome(0);
	}
	
	/**
	 * As a field initialiser it exists before onCreate passes it to the request, even though it is
	 * declared later.
	 */
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				loadingLayout.setVisibility(View.GONE);
				HttpResult httpResult = (HttpResult)msg.getData().getSerializable("result");
				// A failed request only hides the loading layout; the list and the empty view are
				// left unchanged.
				if (httpResult.isSuccess()) {
					try {
						JSONArray array = httpResult.getJson().getJSONArray("datas");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							PaymentRecord record = new PaymentRecord(json);
							// Only records with a state greater than 1 are listed as withdrawals;
							// the rest are skipped.
							if (record.incomeState > 1) {
								TradeRecord trade = new TradeRecord();
								trade.name = "提现";
								trade.orderNo = String.valueOf(record.orderId);
								trade.time = record.incomeTime;
								trade.state = record.incomeState;
								trade.amount = record.totalFee;
								trade.remark = "";
								trade.tradeType = 2;
								// The month is the first two characters of the MM月dd日 form; for
								// example, 03月15日 gives "03", which becomes 3.
								trade.month = Integer.valueOf(DateUtil.formatSecondsTime(record.incomeTime, "MM月dd日").substring(0, 2));
								items.add(trade);
							}
						}
						if (items.size() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							Collections.sort(items, new IncomeItemComparator());
							adapter.setTrades(items);
							adapter.notifyDataSetChanged();
							emptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		} 
	};
	
	
	private class IncomeItemComparator implements Comparator<TradeRecord> {
		@Override
		public int compare(TradeRecord lhs, TradeRecord rhs) {
			// Sorts by descending time: compare(100, 200) returns 100, so the later time 200 comes
			// first.
			return rhs.time - lhs.time;
		}
	}
}
