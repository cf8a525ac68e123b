/*
 * Shows store types as a checklist and tracks checked rows by each type's id, turned into a
 * string, rather than by position. toggleItem and toggleSelectAll change the selection and refresh
 * the list, while addSelected and removeSelected change it without a refresh. The row whose id
 * matches the store's child type id in StorePrefs gets a suffix after its name.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.StoreType;
import app.broadcast.StorePrefs;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class ComTypeAdapter extends BaseAdapter {
	private Context context;

	public ComTypeAdapter(Context context, Handler handler) {
		super();
		this.context = context;
	}

	private List<StoreType> items = new ArrayList<StoreType>();
	/**
	 * Holds ids as strings, so id 7 is held as "7", and callers of addSelected and removeSelected
	 * must pass the same form. getSelectedIds returns this live list, not a copy.
	 */
	private List<String> selectedIds = new ArrayList<String>();
	// 全选
	private boolean allSelected =false;

	public void toggleItem(int pos) {
		StoreType item = items.get(pos);
		if(selectedIds.contains(""+item.id)){
			selectedIds.remove(""+item.id);
		}else{
			selectedIds.add(""+item.id);
		}
		notifyDataSetChanged();
	}
	
	public void addSelected(String id){
		if (!selectedIds.contains(id)) {
			selectedIds.add(id);
		}
	}
	
	public void removeSelected(String id){
		if (selectedIds.contains(id)) {
			selectedIds.remove(id);
		}
	}

	public List<String> getSelectedIds() {
		return selectedIds;
	}
	
	public boolean isAllSelected(){
		return allSelected;
	}

	public void setItems(List<StoreType> items) {
		this.items = items;
	}

	/**
	 * Clears the selection first. Going from false to true, it adds the id of every current item;
	 * going from true to false, it leaves the selection empty.
	 */
	public void toggleSelectAll() {
		selectedIds.clear();
		if (allSelected) {
			allSelected = false;
		} else {
			allSelected = true;
			for (int i = 0; i < items.size(); i++) {
				StoreType item = items.get(i);
				selectedIds.add(""+item.id);
			}
		}
		this.notifyDataSetChanged();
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		StoreType linkMan = items.get(position);
		ComTypeViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.com_type_listitem, parent, false);

			holder = new ComTypeViewHolder();
			holder.checkbox = (TextView) convertView.findViewById(R.id.checkbox);
			holder.nameText = (TextView) convertView.findViewById(R.id.new_name);
			convertView.setTag(holder);
		} else {
			holder = (ComTypeViewHolder) convertView.getTag();
		}
		// A child type id of 0 never marks any row; any other value adds the suffix to the
		// matching row, so "Fruit" would read "Fruit＊同行".
		if (StorePrefs.getInstance().getStoreChildTypeId()!=0&&StorePrefs.getInstance().getStoreChildTypeId()==linkMan.id) {
			holder.nameText.setText(linkMan.typeName+"＊同行");
		}else{
			holder.nameText.setText(linkMan.typeName);
		}
		if (selectedIds.contains(""+linkMan.id)) {
			holder.checkbox.setBackgroundResource(R.drawable.pay_select_big);
		} else {
			holder.checkbox.setBackgroundResource(R.drawable.pay_noselect_big);
		}

		return convertView;
	}

	public final class ComTypeViewHolder {
		public TextView checkbox;
		public TextView nameText;
	}

}
