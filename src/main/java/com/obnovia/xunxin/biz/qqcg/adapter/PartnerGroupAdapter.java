/*
 * Lists StoreGroup entries, each with a name, a discount text and a checkbox that reflects the
 * group's flag, where 1 means checked. Clicking an unchecked box sets flag to 0 on every group and
 * to 1 on the clicked one, so exactly one group is flagged afterwards. Clicking a checked box
 * clears only that group's flag. Rows are recycled via PartnerGroupHolder, and each click calls
 * notifyDataSetChanged so all checkboxes are redrawn from the flags.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.StoreGroup;

import java.util.List;

public class PartnerGroupAdapter extends BaseAdapter {

	private Context context;
	private List<StoreGroup> items = null;
	/**
	 * Row count returned by getCount. Only setItems updates it, so a list whose size changes
	 * elsewhere needs another setItems call before its rows match.
	 */
	public int count;

	public PartnerGroupAdapter(Context context) {
		// items is still null at this point, so count starts at 0 until setItems is called.
		count = items == null ? 0 : items.size();
		this.context = context;
	}

	public void setItems(List<StoreGroup> items) {
		this.items = items;
		count = items == null ? 0 : items.size();
	}

	@Override
	public int getCount() {
		return count;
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
		PartnerGroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.partnergroup_listitem, null);
			holder = new PartnerGroupHolder();
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_group);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.group_name);
			holder.discountText = (TextView) convertView
					.findViewById(R.id.group_discount);
			convertView.setTag(holder);
		} else {
			holder = (PartnerGroupHolder) convertView.getTag();
		}
		final StoreGroup storeGroup = items.get(position);
		holder.nameText.setText(storeGroup.groupName);
		holder.discountText.setText(storeGroup.discount+"折优惠");
		// Both branches set the checked state, so a recycled row shows the current group's flag
		// rather than the previous one's.
		if(storeGroup.flag == 1){
			holder.checkBox.setChecked(true);
		}else{
			holder.checkBox.setChecked(false);
		}
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(storeGroup.flag == 1)
					storeGroup.flag = 0;
				else{
					for(int i=0; i < items.size(); i++){
						items.get(i).flag = 0;
					}
					storeGroup.flag = 1;
				}
				notifyDataSetChanged();
			}
		});
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(storeGroup.flag == 1)
					storeGroup.flag = 0;
				else{
					for(int i=0; i < items.size(); i++){
						items.get(i).flag = 0;
					}
					storeGroup.flag = 1;
				}
				notifyDataSetChanged();
			}
		});
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(storeGroup.flag == 1)
					storeGroup.flag = 0;
				else{
					// Every flag is cleared before the clicked group is set, which keeps the
					// choice to a single group.
					for(int i=0; i < items.size(); i++){
						items.get(i).flag = 0;
					}
					storeGroup.flag = 1;
				}
				// Redrawing is needed because other visible rows must uncheck after their flags
				// were cleared.
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	static class PartnerGroupHolder {
		CheckBox checkBox;
		TextView nameText;
		TextView discountText;
	}

}
