/*
 * Binds a Goods2 list to order_change_goods_item rows showing name, price with the store's
 * currency symbol, and quantity. The list is kept by reference, not copied, so a "+" or "-" tap
 * changes the caller's own Goods2 object. Each bind attaches new listeners that capture that row's
 * item and quantity view, so a recycled row changes only the item it currently shows. A null list
 * passed to setGoods becomes an empty one.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.broadcast.StorePrefs;
import app.model2.Goods2;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods of an unpaid order on the order-change screen, each with "+" and "-" to change the
 * bought quantity (gouNum). A change is written into the order's own Goods2 item, then the screen
 * is told to recount: message 2 after "+", message 3 after "-". The quantity does not go below 0.
 */
public class GoodsListAdapter2 extends BaseAdapter {

	private final Context context;
	private final Handler handler;
	private List<Goods2> goods = new ArrayList<Goods2>();

	public GoodsListAdapter2(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setGoods(List<Goods2> goods) {
		this.goods = goods == null ? new ArrayList<Goods2>() : goods;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int position) {
		return goods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.order_change_goods_item, parent, false);
		}
		final Goods2 item = goods.get(position);
		TextView nameText = (TextView) convertView.findViewById(R.id.goods_name_tv);
		TextView priceText = (TextView) convertView.findViewById(R.id.goods_price_tv);
		final TextView numText = (TextView) convertView.findViewById(R.id.goods_num_tv);
		TextView plusText = (TextView) convertView.findViewById(R.id.goods_plus_tv);
		TextView minusText = (TextView) convertView.findViewById(R.id.goods_minus_tv);
		nameText.setText(item.goodsName);
		priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + item.goodsPrice);
		numText.setText(String.valueOf(item.gouNum));
		plusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No upper bound: every "+" tap adds one and sends message 2.
				item.gouNum++;
				// Only this row's number view is updated; no notifyDataSetChanged is needed.
				numText.setText(String.valueOf(item.gouNum));
				if (handler != null) handler.sendEmptyMessage(2);
			}
		});
		minusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At 0 a "-" tap returns before changing anything, so no message 3 is sent for an
				// unchanged quantity.
				if (item.gouNum <= 0) return;
				item.gouNum--;
				numText.setText(String.valueOf(item.gouNum));
				if (handler != null) handler.sendEmptyMessage(3);
			}
		});
		return convertView;
	}
}
