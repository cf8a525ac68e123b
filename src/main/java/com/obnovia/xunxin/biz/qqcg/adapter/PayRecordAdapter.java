/*
 * Binds a list of PayRecord rows into facepay_record_item views for a ListView. The screen hands
 * over the list with setData and the number of rows to show in count. getCount takes the smaller
 * of the two, and getView fills the name, money, pay name and time views of the row at that
 * position.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.broadcast.StorePrefs;
import app.model2.PayRecord;
import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Face-pay (直收) records of StoreFacePayRecordActivity: payer, amount paid, pay method and time.
 * count is the number of rows shown; the screen sets it together with the data.
 */
public class PayRecordAdapter extends BaseAdapter {

	/**
	 * getCount reads this as a row limit. With count 20 and 35 records only 20 rows show, and
	 * while it is 0 no row shows whatever the data.
	 */
	public int count = 0;
	private final Context context;
	private List<PayRecord> data = new ArrayList<PayRecord>();

	public PayRecordAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<PayRecord> data) {
		// A null list becomes an empty one, so getCount and getView never meet null.
		this.data = data == null ? new ArrayList<PayRecord>() : data;
	}

	@Override
	public int getCount() {
		return Math.min(count, data.size());
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.facepay_record_item, parent, false);
		}
		PayRecord record = data.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.record_name_tv);
		TextView money = (TextView) convertView.findViewById(R.id.record_money_tv);
		TextView payName = (TextView) convertView.findViewById(R.id.record_payname_tv);
		TextView time = (TextView) convertView.findViewById(R.id.record_time_tv);
		name.setText(record.memberName);
		// Money is the store's currency symbol followed by exactly two decimals: 5 gives "5.00"
		// and 0.5 gives "0.50".
		money.setText(StorePrefs.getInstance().getCurrencySymbol() + new DecimalFormat("0.00").format(record.payMoney));
		payName.setText(record.payName);
		time.setText(DateUtil.formatSecondsTime(record.createTime, "yyyy-MM-dd HH:mm"));
		return convertView;
	}
}
