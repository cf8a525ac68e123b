/*
 * Builds the rows for an order's items: image, name, quantity with an optional unit, unit price
 * and line total, spec, and, for items from another store, a supplier block with order state, dial
 * and chat actions, and a union price total. Every getView call inflates a new row and binds it
 * from the Goods2 at that position. Prices use the store's currency symbol and are formatted to
 * two decimals.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ChatDetailActivity;

import app.broadcast.StorePrefs;
import app.model2.Goods2;
import app.util.AndroidUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailAdapter extends BaseAdapter {
	private Context context;
	private List<Goods2> goodsList;

	public OrderDetailAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps a reference to the caller's list itself, so changes the caller makes later appear at
	 * the next refresh; null gives zero rows.
	 */
	public void setGoods(List<Goods2> goods) {
		goodsList = new ArrayList<Goods2>();
		this.goodsList = goods;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return goodsList != null ? goodsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused; a new row is inflated on each call, and the holder is
		// tagged but never read back.
		convertView = LayoutInflater.from(context).inflate(R.layout.item_orderlist_detail, parent, false);
		final OrderDetailViewHolder holder = new OrderDetailViewHolder();
		holder.nameText = (TextView) convertView.findViewById(R.id.goods_name_tv);
		holder.numText = (TextView) convertView.findViewById(R.id.goods_num_tv);
		holder.priceText = (TextView) convertView.findViewById(R.id.goods_price_tv);
		holder.allPriceText = (TextView) convertView.findViewById(R.id.goods_allprice_tv);
		holder.imageView = (ImageView) convertView.findViewById(R.id.goods_iv);
		holder.specText = (TextView) convertView.findViewById(R.id.goods_spec_tv);
		
		holder.supplierLayout = (RelativeLayout) convertView.findViewById(R.id.supplier_rl);
		holder.supplierStateText = (TextView) convertView.findViewById(R.id.goods_supplier_state_tv);
		holder.supplierNameText = (TextView) convertView.findViewById(R.id.supplier_tv);
		holder.supplierTelIcon = (ImageView) convertView.findViewById(R.id.supplier_tel);
		holder.unionPriceText = (TextView) convertView.findViewById(R.id.unionprice_tv);
		holder.unionChatIcon = (ImageView) convertView.findViewById(R.id.unionorder_chat);
		convertView.setTag(holder);

		final Goods2 goods = goodsList.get(position);
		// The figure URLs are recomputed and stored on the item each time it is bound.
		goods.goodsFigureUrls = goods.getFigureUrls();
		List<String> goodsFigureUrls = goods.goodsFigureUrls;
		if (goodsFigureUrls != null && goodsFigureUrls.size() > 0 && !"".equals(goodsFigureUrls.get(0)))
			ImageLoader.getInstance().displayImage(goods.goodsFigureUrls.get(0), holder.imageView, XunXinBizApplication.getInstance().goodsImageOptions);
		else
			holder.imageView.setImageResource(R.drawable.commom_goods);

		holder.nameText.setText(goods.goodsName);

		// A unit is shown only when the store's unit setting is "1" and the unit is non-empty and
		// not "件". With gouNum 3, a unit starting with a digit such as "500g" gives "x 3 x500g";
		// any other unit such as "箱" gives "x 3箱".
		if(StorePrefs.getInstance().getGoodsUnitCtrl().equals("1") && !TextUtils.isEmpty(goods.goodsUnitsName) && !goods.goodsUnitsName.equals("件")){
			if(AndroidUtil.isDigitsOnly(String.valueOf(goods.goodsUnitsName.charAt(0)))){
				holder.numText.setText("x "+goods.gouNum + " x" +goods.goodsUnitsName);
			}
			else{
				holder.numText.setText("x "+goods.gouNum +goods.goodsUnitsName);
			}
		}
		else
			holder.numText.setText("x " + goods.gouNum);
		

		// Two fixed decimals; for example gouNum 2 with goodsPrice 12.5 gives a total of "25.00".
		DecimalFormat df = new DecimalFormat("0.00");
		// When enabled is true, a fixed label replaces the unit price and the line total is left
		// blank.
		if (goods.enabled) {
			holder.priceText.setText("赠品");
			holder.allPriceText.setText("");
		} else {
			String tempPrice = df.format(goods.goodsPrice);
			holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + tempPrice);
			tempPrice = df.format(goods.gouNum * goods.goodsPrice);
			holder.allPriceText.setText(StorePrefs.getInstance().getCurrencySymbol() + tempPrice);
		}

		if (!TextUtils.isEmpty(goods.specName)) {
			holder.specText.setText("规格 “" + goods.specName + "”");
			holder.specText.setVisibility(View.VISIBLE);
		} else {
			holder.specText.setVisibility(View.GONE);
		}
		
		holder.unionChatIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChatDetailActivity.class);
				// The jid is passed as a String even when supplierOwner is numeric.
				intent.putExtra("jid", goods.supplierOwner+"");
				intent.putExtra("type", 0);
				// The chat title is the supplier name and owner joined by "-".
				intent.putExtra("title", goods.supplierName + "-" + goods.supplierOwner);
				context.startActivity(intent);
			}
		});
		
		// Opens the dialer with the number filled in rather than placing the call; an empty number
		// shows a toast instead.
		holder.supplierTelIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(goods.supplierTel)) {
					Toast.makeText(context, "代理商电话号码为空", Toast.LENGTH_SHORT).show();
				} else {
					Uri uri = Uri.parse("tel:" + goods.supplierTel);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(uri);
					context.startActivity(intent);
				}
			}
		});

		// The supplier block appears only for items whose storeId is positive and differs from the
		// current store's id.
		if (StorePrefs.getInstance().getStoreId() != goods.storeId && goods.storeId > 0) {
			holder.supplierLayout.setVisibility(View.VISIBLE);
			holder.supplierStateText.setVisibility(View.VISIBLE);

			// States 0 to 3 each get a label; any other value leaves the layout's own text.
			if (goods.supplierState == 0)
				holder.supplierStateText.setText("未接单");
			else if (goods.supplierState == 1)
				holder.supplierStateText.setText("已接单");
			else if (goods.supplierState == 2)
				holder.supplierStateText.setText("已发货");
			else if (goods.supplierState == 3)
				holder.supplierStateText.setText("已取消");
			
			
			holder.supplierNameText.setText(goods.supplierName);
			holder.supplierTelIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(goods.supplierTel)) {
						Toast.makeText(context, "代理商电话号码为空", Toast.LENGTH_SHORT).show();
					} else {
						Uri uri = Uri.parse("tel:" + goods.supplierTel);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(uri);
						context.startActivity(intent);
					}
				}
			});
			// The union total is gouNum times supplierPrice; for example 4 × 7.5 gives "30.00".
			String tempPrice2 = df.format(goods.gouNum * goods.supplierPrice);
			holder.unionPriceText.setText("联盟价合计:" + StorePrefs.getInstance().getCurrencySymbol()
					+ tempPrice2);
		} else {
			holder.supplierLayout.setVisibility(View.GONE);
			holder.supplierStateText.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class OrderDetailViewHolder {
		TextView specText;
		TextView nameText;
		TextView numText;
		TextView priceText;
		TextView allPriceText;
		ImageView imageView;
		//views of supplier layout
		RelativeLayout supplierLayout;
		TextView supplierStateText;
		TextView supplierNameText;
		ImageView supplierTelIcon;
		TextView unionPriceText;
		ImageView unionChatIcon;
	}
}
