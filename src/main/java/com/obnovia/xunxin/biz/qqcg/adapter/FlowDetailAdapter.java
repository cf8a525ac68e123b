/*
 * Backs a ListView with AdFlow records. Each row shows a two-line timestamp, a store name, a user
 * account, the outlay formatted to two decimals, and a state badge. The list starts empty rather
 * than null, and setItems ignores null, so getCount can always call size. Rows are recycled
 * through FlowViewHolder, which is kept in the view tag.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.model2.AdFlow;
import app.util.DateUtil;

public class FlowDetailAdapter extends BaseAdapter {
	

	/**
	 * Starts as an empty list so the adapter can be attached to a ListView before any data
	 * arrives.
	 */
	private List<AdFlow> items = new ArrayList<AdFlow>();
	private Context context;
	static class FlowViewHolder {
		TextView exchangeTime;
		TextView memberName;
		TextView presentName;
		TextView commissionText;
		TextView flowState;
		
	}
	
	/**
	 * Static, so every instance shares one formatter. An outlay of 5 shows as 5.00.
	 */
	private static DecimalFormat priceFormat = new DecimalFormat("0.00");
	
	public FlowDetailAdapter(Context c) {
		context = c;
	}
	
	public void setItems(List<AdFlow> list) {
		// A null list is ignored, which keeps the previous rows on screen instead of clearing
		// them.
		if(null == list) return;
		items = list;
		items.size();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public int count;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FlowViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.adflowdetail_listitem, null);
			holder = new FlowViewHolder();
			holder.exchangeTime = (TextView)convertView.findViewById(R.id.exchange_time);
			holder.memberName = (TextView)convertView.findViewById(R.id.member_name);
			holder.presentName = (TextView)convertView.findViewById(R.id.present_name);
			holder.commissionText = (TextView)convertView.findViewById(R.id.flow_commission);
			holder.flowState = (TextView)convertView.findViewById(R.id.flow_state);
			convertView.setTag(holder);
		}
		else {
			holder = (FlowViewHolder)convertView.getTag();
		}
	
		AdFlow adFlow = items.get(position);
		// The pattern passed to DateUtil.formatSecondsTime contains a newline, so the date and the
		// clock time print on separate lines.
		holder.exchangeTime.setText(DateUtil.formatSecondsTime(adFlow.time, "yyyy-MM-dd\nHH:mm:ss"));
		holder.memberName.setText(adFlow.flowStoreName);
		holder.presentName.setText(adFlow.userAccount);
		holder.commissionText.setText(priceFormat.format(adFlow.outlay));
		
		
		// States 1, 3 and 4 all show the same settled label on the green background. Any value
		// outside 0 to 4 sets nothing, so a recycled row keeps the badge from its previous bind.
		switch (adFlow.state) {
		case 0:
			holder.flowState.setText("未结算");
			holder.flowState.setBackgroundResource(R.drawable.ad_flow_red_bg);
			break;
		case 1:
			holder.flowState.setText("已结算");
			holder.flowState.setBackgroundResource(R.drawable.ad_flow_greed_bg);
			break;
		case 2:
			holder.flowState.setText("无  效");
			holder.flowState.setBackgroundResource(R.drawable.ad_flow_gray2_bg);
			break;
		case 3:
			holder.flowState.setText("已结算");
			holder.flowState.setBackgroundResource(R.drawable.ad_flow_greed_bg);
			break;
			
		case 4:
			holder.flowState.setText("已结算");
			holder.flowState.setBackgroundResource(R.drawable.ad_flow_greed_bg);
			break;

		default:
			break;
		}
		return convertView;
	}

}
