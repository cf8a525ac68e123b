/*
 * Backs a ListView with Goods2 records, showing for each a QR code encoded from goodsQrcode at
 * bind time, the name and price, and the date it was added. setItems sorts the list in place by
 * goodsFlag through StatusComparator before storing it, so lower flags come first. A goodsFlag of
 * 1 hides the name, price and bind mark and shows the no-use label instead. Otherwise, a positive
 * goodsState shows the promotion price with the regular price struck through. Rows are recycled
 * through QrCodeViewHolder, which is kept in the view tag.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.obnovia.xunxin.biz.qqcg.R;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.broadcast.StorePrefs;
import app.model2.Goods2;
import app.util.DateUtil;
import lib.qrcode.QrCodeEncoder;

public class QrCodeListAdapter extends BaseAdapter {
	
	/**
	 * Null until setItems runs; getCount reports zero while it is null.
	 */
	public List<Goods2> items = null;
	private Context context;
	static class QrCodeViewHolder {
		TextView nameText;
		TextView priceText;
		TextView oldPriceText;
		TextView priceUnit;
		ImageView imageView;
		View topView;
		TextView dateText;
		TextView noUseText;
		ImageView bindMark;
		
	}
	
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	
	public QrCodeListAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Sorts the caller's list itself, not a copy. Collections.sort is stable, so goods with equal
	 * flags keep their incoming order.
	 */
	public void sortItems(List<Goods2> items) {
		Collections.sort(items, new StatusComparator());
	}
	
	public void setItems(List<Goods2> items) {
		sortItems(items);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QrCodeViewHolder qrCodeViewHolder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.qrcode_list_item, null);
			qrCodeViewHolder = new QrCodeViewHolder();
			qrCodeViewHolder.nameText = (TextView)convertView.findViewById(R.id.goods_name);
			qrCodeViewHolder.priceUnit = (TextView)convertView.findViewById(R.id.goods_price_danwei);
			// The currency symbol is set only at inflation, so a recycled row keeps the symbol
			// that was current when it was first inflated.
			qrCodeViewHolder.priceUnit.setText(StorePrefs.getInstance().getCurrencySymbol());
			qrCodeViewHolder.priceText = (TextView)convertView.findViewById(R.id.goods_price);
			qrCodeViewHolder.oldPriceText = (TextView)convertView.findViewById(R.id.goods_old_price);
			qrCodeViewHolder.imageView = (ImageView)convertView.findViewById(R.id.goods_img);
			qrCodeViewHolder.topView = (View)convertView.findViewById(R.id.top_view);
			qrCodeViewHolder.dateText = (TextView)convertView.findViewById(R.id.receive_date);
			qrCodeViewHolder.noUseText=(TextView)convertView.findViewById(R.id.no_use_tv);
			qrCodeViewHolder.bindMark=(ImageView)convertView.findViewById(R.id.is_bind_mark);
			convertView.setTag(qrCodeViewHolder);
		}
		else {
			qrCodeViewHolder = (QrCodeViewHolder)convertView.getTag();
		}
		
		View topView = qrCodeViewHolder.topView;
		if(position == 0) {
			topView.setVisibility(View.VISIBLE);
		}
		else {
			topView.setVisibility(View.GONE);
		}
		
		Goods2 goods2 = items.get(position);

		// 二维码
		if (!TextUtils.isEmpty(goods2.goodsQrcode)) {
			Bitmap qrCodeBitmap;
			try {
				// QrCodeEncoder.encode is called with 140 on every bind, with no caching, so
				// scrolling re-encodes each visible code. A WriterException falls back to the
				// empty-photo image.
				qrCodeBitmap = QrCodeEncoder.encode(goods2.goodsQrcode, 140);
				qrCodeViewHolder.imageView.setImageBitmap(qrCodeBitmap);
			} catch (WriterException e) {
				qrCodeViewHolder.imageView.setImageResource(R.drawable.empty_photo);
				e.printStackTrace();
			}
		}
		else {
			qrCodeViewHolder.imageView.setImageResource(R.drawable.empty_photo);
		}
		// Each branch sets the visibility of every view it touches, because a recycled row may
		// last have been bound through the other branch.
		if(goods2.goodsFlag == 1){
			qrCodeViewHolder.nameText.setVisibility(View.GONE);
			qrCodeViewHolder.priceText.setVisibility(View.GONE);
			qrCodeViewHolder.oldPriceText.setVisibility(View.GONE);
			qrCodeViewHolder.bindMark.setVisibility(View.GONE);
			qrCodeViewHolder.priceUnit.setVisibility(View.GONE);
			qrCodeViewHolder.noUseText.setVisibility(View.VISIBLE);
		}else{
			qrCodeViewHolder.nameText.setText(goods2.goodsName);
			qrCodeViewHolder.priceUnit.setVisibility(View.VISIBLE);
			qrCodeViewHolder.nameText.setVisibility(View.VISIBLE);
			qrCodeViewHolder.priceText.setVisibility(View.VISIBLE);
			// A goodsState above zero reads goods2.promotion, so such goods need a promotion
			// object. For example, price 20 with promotion price 15 shows 15.00 and a
			// struck-through 20.00 after the currency symbol.
			if(goods2.goodsState>0){
				qrCodeViewHolder.priceText.setText(priceFormat.format(goods2.promotion.newPrice));
				qrCodeViewHolder.oldPriceText.setVisibility(View.VISIBLE);
				qrCodeViewHolder.oldPriceText.setText(StorePrefs.getInstance().getCurrencySymbol()+priceFormat.format(goods2.goodsPrice));
				// setFlags replaces all of the paint's flags with the strike-through flag alone.
				qrCodeViewHolder.oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}else{
				qrCodeViewHolder.priceText.setText(priceFormat.format(goods2.goodsPrice));
				qrCodeViewHolder.oldPriceText.setVisibility(View.GONE);
			}
			qrCodeViewHolder.bindMark.setVisibility(View.VISIBLE);
			qrCodeViewHolder.noUseText.setVisibility(View.GONE);
		}	
		
		// The date line is filled in for both branches, including rows shown as unused.
		String date = DateUtil.formatSecondsTime(goods2.goodsAddTime, "yyyy-MM-dd");
		qrCodeViewHolder.dateText.setText("领取日期：" + date);
		
		return convertView;
	}
	
	/**
	 * 只刷新列表
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public class StatusComparator implements Comparator<Goods2>{

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Orders by goodsFlag ascending, returning -1, 0 or 1. For example, flags 0 and 1
			// compare as -1, so the flag-0 goods come first.
			return (lhs.goodsFlag==rhs.goodsFlag) ? 0:(lhs.goodsFlag>rhs.goodsFlag)?1:-1;
		}
	}

}
