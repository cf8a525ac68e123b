/*
 * Shows coupons as list rows with face value, currency symbol, spending threshold, validity
 * period, and sent and used counts. setCoupons swaps in the list and refreshes the view. getCount
 * treats a null list as empty, so the adapter can be attached before any data is set.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.broadcast.StorePrefs;
import app.model2.Coupon;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class CouponsAdapter2 extends BaseAdapter {

	private List<Coupon> coupons;
	private Context context;

	public CouponsAdapter2(Context context) {
		this.context = context;
	}

	public void setCoupons(List<Coupon> coupons) {
		this.coupons = new ArrayList<Coupon>();
		this.coupons = coupons;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return coupons != null ? coupons.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return coupons.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Every call inflates a new row against the parent without attaching it, so convertView is
		// never reused and each row gets a fresh holder.
		view = LayoutInflater.from(context).inflate(R.layout.couponsmanage_item, viewGroup, false);
		CouponViewHolder holder = new CouponViewHolder();
		holder.couponMoneyTv = view.findViewById(R.id.coupons_money_tv);
		holder.dollarTv = view.findViewById(R.id.dollar_tv);
		// The currency symbol is read from StorePrefs on each bind, so a changed preference
		// appears on the next redraw.
		holder.dollarTv.setText(StorePrefs.getInstance().getCurrencySymbol());
		holder.limitMoneyTv =  view.findViewById(R.id.limitmoney_tv);
		holder.limitTimeTv = view.findViewById(R.id.limittime_tv);
		holder.sendTv = view.findViewById(R.id.coupons_send_tv);
		holder.useTv = view.findViewById(R.id.coupons_use_tv);
		view.setTag(holder);
		Coupon c = coupons.get(i);
		holder.couponMoneyTv.setText(String.valueOf(c.money));
		holder.limitMoneyTv.setText("消费满" + c.limitMoney + "使用");
		// A limitTime of 0 means no time limit; otherwise it is a number of days, so 30 gives
		// "使用期限：30天".
		holder.limitTimeTv.setText(c.limitTime == 0 ? "使用期限：无期限":"使用期限：" + c.limitTime + "天");
		holder.sendTv.setText(String.valueOf(c.sendNum));
		holder.useTv.setText(String.valueOf(c.useNum));
		return view;
	}

	static class CouponViewHolder {
		TextView couponMoneyTv; // 存放优惠券面值
		public TextView dollarTv; // 货币符号
		TextView limitMoneyTv; // 消费满多少可用
		TextView limitTimeTv; // 优惠券使用期限
		TextView sendTv; // 已发放数量
		TextView useTv; // 已使用数量
	}
}
