/*
 * Shows goods specs as selectable rows for label printing, and stores the selection on each
 * GoodsSpec through setSelected rather than in the adapter. toggleItem flips one item and
 * setAllChecked sets them all, while getCheckedItems and getCheckedCount read the flags back. A
 * null list gives zero rows, an empty checked list and a count of 0. Since the list is kept by
 * reference, selection changes also show in the caller's own list.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.GoodsSpec;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class LabelPrintAdapter extends BaseAdapter {
	private Context context;
	private List<GoodsSpec> items = null;

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public LabelPrintAdapter(Context context) {
		this.context = context;
	}

	public List<GoodsSpec> getCheckedItems(){
		// Builds a new list on each call, in list order; changing it does not change the adapter.
		List<GoodsSpec> selectedGoods=new ArrayList<GoodsSpec>();
		if (items != null) {
			for (GoodsSpec goodsSpec : items) {
				if (goodsSpec.isSelected()) {
					selectedGoods.add(goodsSpec);
				}
			}
		}
		return selectedGoods;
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

		LabelViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.label_more_print_adapter, null);

			holder = new LabelViewHolder();
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_ll);
			LinearLayout order_item_rl = (LinearLayout) convertView.findViewById(R.id.order_item_ll);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.order_select_iv);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_tv);
			holder.stockText = (TextView) convertView.findViewById(R.id.stock_tv);
			holder.priceText = (TextView) convertView.findViewById(R.id.price_tv);
			convertView.setTag(holder);
		} else {
			holder = (LabelViewHolder) convertView.getTag();
		}

		// Alternates row backgrounds: even positions are white and odd ones light gray, so row 0
		// is white and row 1 is gray.
		if (position % 2 == 0) {
			holder.itemLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		} else {
			holder.itemLayout.setBackgroundColor(Color.rgb(249, 249, 249));
		}

		// For a position beyond the list, the row keeps the text and selection from its previous
		// binding.
		if (items.size() > position) {
			GoodsSpec item = items.get(position);
			holder.selectIcon.setSelected(item.isSelected());
			
			holder.nameText.setText(item.specNames);
			holder.priceText.setText(item.specPrices);
			holder.stockText.setText(item.storages);

		}
		return convertView;
	}

	static class LabelViewHolder {
		public TextView nameText;
		public TextView priceText;
		public TextView stockText;
		public ImageView selectIcon;
		public LinearLayout itemLayout;
	}
/**
 * With a null list or an out-of-range position, it changes nothing and only refreshes.
 */
public void toggleItem(int pos){
	if(items!=null&&items.size()>pos){
		items.get(pos).setSelected(items.get(pos).isSelected()?false:true);
	}
	this.notifyDataSetChanged();
}
	/**
	 * Does not refresh; the caller must call notifyDataSetChanged.
	 */
	public void setItems(List<GoodsSpec> items) {
		this.items = items;
	}

	/**
	 * 全选或者全不选
	 * 
	 * @param selected
	 *            true 全选，false全不选
	 */
	public void setAllChecked(boolean selected) {
		if (items == null) {
			return;
		}

		for (GoodsSpec item : items) {
			item.setSelected(selected);
		}

		notifyDataSetChanged();
	}


	public int getCheckedCount() {
		int count = 0;
		if (items != null) {
			for (GoodsSpec item : items) {
				if (item.isSelected()) {
					count++;
				}
			}
		}
		return count;
	}

}
