/*
 * Binds a sortable grid of spec items, each cell a title with a close area. addItems keeps the
 * list and passes it to SortableGridAdapter's replaceItems. Taps on a close area are reported to
 * the OnItemCloseListener with the cell's position; the adapter itself changes nothing on a tap.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.GroupItem;

import java.util.List;

public class SpecItemGridAdapter extends SortableGridAdapter {

	public static interface OnItemCloseListener{
		
		/**
		 * pos is the position the cell had when it was last bound.
		 */
		void onClose(int pos);
	}
	
	private List<GroupItem> specItems;
	private LayoutInflater inflater = null;
	private OnItemCloseListener listener = null;
	
	public SpecItemGridAdapter(Context context, OnItemCloseListener listener) {
		super(context, 3);
		this.listener  = listener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void addItems(List<GroupItem> items) {

		this.specItems = items;
		replaceItems(items);
	}

	@Override
	public int getCount() {
		// Until addItems is called the count is 0, so getView is not asked for cells and does not
		// read the null list.
		if (this.specItems != null) {
			return this.specItems.size();
		}
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		SpecItemViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spec_item_gridview_item, parent,
					false);
			holder = new SpecItemViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.title_tv);
			holder.closeLayout = (RelativeLayout)convertView.findViewById(R.id.close_rl);
			convertView.setTag(holder);
		} else {
			holder = (SpecItemViewHolder) convertView.getTag();
		}

		if (this.specItems.size() > position) {
			holder.title.setText(this.specItems.get(position).title);
			// A new listener is set on every bind, so a recycled cell reports its current
			// position. A null listener makes the tap a no-op.
			holder.closeLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(SpecItemGridAdapter.this.listener != null){
						SpecItemGridAdapter.this.listener.onClose(position);
					}
				}
				
			});
		}

		return convertView;
	}

	private static class SpecItemViewHolder {
		TextView title;
		RelativeLayout closeLayout;
	}

}
