/*
 * Binds a sortable grid of spec groups, each cell showing the group's title. The constructor hands
 * the same list to SortableGridAdapter and keeps its own reference for counting and binding, so
 * both see the same changes. A group's expanded flag decides the cell style: a red outline with
 * dark red text when set, a gray fill with dark gray text otherwise.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.ItemGroup;

import java.util.List;

public class SpecGridAdapter extends SortableGridAdapter {

	private List<ItemGroup> specGroups;
	private LayoutInflater inflater = null;

	public SpecGridAdapter(Context context, List<ItemGroup> list) {
		super(context, list, 3);
		this.specGroups = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// A null list gives an empty grid.
		if (this.specGroups != null) {
			return this.specGroups.size();
		}
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		SpecGridViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spec_gridview_item, parent,
					false);
			holder = new SpecGridViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.title_tv);

			convertView.setTag(holder);
		} else {
			holder = (SpecGridViewHolder) convertView.getTag();
		}

		// Positions past the list's end leave the recycled cell's previous title and style
		// untouched.
		if (this.specGroups.size() > position) {
			holder.title.setText(this.specGroups.get(position).title);
			
			if(this.specGroups.get(position).expanded){
				holder.title.setBackgroundResource(R.drawable.red_stroke_solid_f8_round2dp_bg);
				holder.title.setTextColor(Color.rgb(0xa4, 0x01, 0x01));
			} else {
				holder.title.setBackgroundResource(R.drawable.solid_gray_round2dp_bg);
				holder.title.setTextColor(Color.rgb(0x32, 0x32, 0x32));
			}
		}

		return convertView;
	}

	private static class SpecGridViewHolder {
		TextView title;
	}

}
