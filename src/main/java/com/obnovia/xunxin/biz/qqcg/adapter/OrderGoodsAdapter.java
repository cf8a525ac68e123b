/*
 * Renders an order's goods as summary rows: image, name, quantity with an optional unit, spec,
 * unit price and line total. Only the first three items are shown. Rows are recycled through an
 * OrderItemHolder kept in the view tag, so each bind must overwrite or hide the fields that vary
 * per item. Goods from another store also show supplier details: a state label, a dial button and
 * a supplierPrice total. Every row's chat button opens ChatDetailActivity for the supplier owner.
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

public class OrderGoodsAdapter extends BaseAdapter {
	private Context context;
	private List<Goods2> goodsList;

	public OrderGoodsAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<Goods2> goodsList) {
		this.goodsList = new ArrayList<Goods2>();
		this.goodsList = goodsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (goodsList != null){
			// At most three rows are reported, e.g. a five-item order shows items 0 to 2, while
			// getItem and getView still index the full list.
			if (goodsList.size() >= 3){
				return 3;
			}else{
				return goodsList.size();
			}
		}else{
			return 0;
		}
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
		OrderItemHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.orderlist_two_item, parent, false);
			holder = new OrderItemHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.goods_name_tv);
			holder.numText = (TextView) convertView
					.findViewById(R.id.goods_num_tv);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.goods_price_tv);
			holder.allPriceText = (TextView) convertView
					.findViewById(R.id.goods_allprice_tv);
			holder.image = (ImageView) convertView.findViewById(R.id.goods_iv);
			holder.specText = (TextView) convertView.findViewById(R.id.goods_spec_tv);
			holder.supplierLayout = (RelativeLayout) convertView.findViewById(R.id.supplier_rl);
			holder.supplierStateText = (TextView) convertView.findViewById(R.id.goods_supplier_state_tv);
			holder.supplierText = (TextView) convertView.findViewById(R.id.supplier_tv);
			holder.telButton = (ImageView) convertView.findViewById(R.id.supplier_tel);
			holder.unionPriceText = (TextView) convertView.findViewById(R.id.unionprice_tv);
			holder.chatButton = (ImageView) convertView.findViewById(R.id.unionorder_chat);

			convertView.setTag(holder);
		} else {
			holder = (OrderItemHolder) convertView.getTag();
		}
		
		
		final Goods2 goods = goodsList.get(position);
		goods.goodsFigureUrls = goods.getFigureUrls();
		// An image is loaded only when the first figure URL is non-empty; otherwise the
		// placeholder is set, which also replaces an image left on a recycled row.
		if (goods.goodsFigureUrls != null && goods.goodsFigureUrls.size() > 0
				&& !"".equals(goods.goodsFigureUrls.get(0)) && position < 5) {
			ImageLoader
					.getInstance()
					.displayImage(
							goods.goodsFigureUrls.get(0),
							holder.image,
							XunXinBizApplication.getInstance().goodsImageOptions);
		} else {
			holder.image.setImageResource(R.drawable.commom_goods);
		}
		
		// The listener is set again on every bind so it captures the current row's goods, not the
		// item a recycled view showed before.
		holder.chatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,ChatDetailActivity.class);
				intent.putExtra("jid", goods.supplierOwner + "");
				intent.putExtra("type", 0);
				intent.putExtra("title", goods.supplierName + "-" + goods.supplierOwner);
				context.startActivity(intent);
			}
		});
		
		// Formats with two fixed decimals using the device locale's symbols, e.g. 2.5 shows as
		// 2.50 in a locale that uses a dot.
		DecimalFormat priceFormat = new DecimalFormat("0.00");
		
		holder.nameText.setText(goods.goodsName);
		// The unit is shown only when the store's unit setting is "1" and the unit is set and is
		// not "件". A unit starting with a digit gets an extra "x", e.g. gouNum 2 with unit "6pcs"
		// reads "x 2 x6pcs".
		if(StorePrefs.getInstance().getGoodsUnitCtrl().equals("1") && !TextUtils.isEmpty(goods.goodsUnitsName) && !goods.goodsUnitsName.equals("件")){
			if(AndroidUtil.isDigitsOnly(String.valueOf(goods.goodsUnitsName.charAt(0)))){
				holder.numText.setText("x " + goods.gouNum + " x" + goods.goodsUnitsName);
			}else{
				holder.numText.setText("x " + goods.gouNum + goods.goodsUnitsName);
			}
		}else{
			holder.numText.setText("x " + goods.gouNum);
		}
		if (goods.enabled) { // 赠品没有价格
			holder.priceText.setText("赠品");
			// The total is cleared as well so a recycled row doesn't keep an earlier item's
			// amount.
			holder.allPriceText.setText("");
		} else {
			String goodsStr = priceFormat.format(goods.goodsPrice);
			holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol()+ goodsStr);

			// The line total is quantity times unit price, e.g. 3 × 4.2 gives 12.60.
			String goodsPrice = priceFormat.format(goods.gouNum * goods.goodsPrice);
			holder.allPriceText.setText(StorePrefs.getInstance().getCurrencySymbol()+ goodsPrice);
		}
		if(!TextUtils.isEmpty(goods.specName)){
			holder.specText.setText("规格 “" + goods.specName + "”");
			holder.specText.setVisibility(View.VISIBLE);
		}else{
			holder.specText.setVisibility(View.GONE);
		}
		
		// Supplier details appear only for goods with a positive storeId that differs from the
		// current store's; the else branch hides them again on recycled rows.
		if(StorePrefs.getInstance().getStoreId() != goods.storeId && goods.storeId > 0){
			holder.supplierLayout.setVisibility(View.VISIBLE);
			holder.supplierStateText.setVisibility(View.VISIBLE);
			// A state outside 0–3 shows no status text.
			if(goods.supplierState == 0){
				holder.supplierStateText.setText("未接单");
			}else if(goods.supplierState == 1){
				holder.supplierStateText.setText("已接单");
			}else if(goods.supplierState == 2){
				holder.supplierStateText.setText("已发货");
			}else if(goods.supplierState == 3){
				holder.supplierStateText.setText("已取消");
			}else{
				holder.supplierStateText.setText("");
			}
			holder.supplierText.setText(goods.supplierName);
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call,
			// and an empty number shows a toast instead.
			holder.telButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(TextUtils.isEmpty(goods.supplierTel)){
						Toast.makeText(context, "代理商电话号码为空", Toast.LENGTH_SHORT).show();
					}else{
						Uri uri=Uri.parse("tel:" + goods.supplierTel);
				 		Intent it=new Intent();
				 		it.setAction(Intent.ACTION_DIAL);
		             	it.setData(uri);
		             	context.startActivity(it);
					}
				}
			});
			
			// This total uses supplierPrice instead of goodsPrice, e.g. 2 × 5.5 shows 11.00.
			String unionPrice = priceFormat.format(goods.gouNum * goods.supplierPrice);
			holder.unionPriceText.setText("联盟价合计:" + StorePrefs.getInstance().getCurrencySymbol()+ unionPrice);
		}else{
			holder.supplierLayout.setVisibility(View.GONE);
			holder.supplierStateText.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class OrderItemHolder {
		TextView nameText;
		TextView numText;
		TextView priceText;
		TextView allPriceText;
		ImageView image;
		TextView specText;
		RelativeLayout supplierLayout;
		TextView supplierStateText;
		TextView supplierText;
		ImageView telButton;
		TextView unionPriceText;
		ImageView chatButton;
	}

}
