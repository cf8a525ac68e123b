/*
 * Shows Baidu map search results as single-line rows that read the name followed by the address in
 * parentheses. Rows are recycled through a ViewHolder stored in the view's tag. setPois swaps in
 * the list that every other method reads.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter {

	private List<PoiInfo> pois = new ArrayList<PoiInfo>();
	private Context context = null;

	public PoiAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null list is ignored and the current list stays, so the list is never null.
	 */
	public void setPois(List<PoiInfo> pois) {
		if (null != pois) {
			this.pois = pois;
		}
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.single_item, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PoiInfo poi = pois.get(position);
		// A name of Library and an address of Main St 1 show as Library(Main St 1). A null field
		// prints as the text null.
		holder.titleView.setText(poi.name + "(" + poi.address + ")");

		return convertView;
	}

	static class ViewHolder {

		TextView titleView; // 名称
	}
}
