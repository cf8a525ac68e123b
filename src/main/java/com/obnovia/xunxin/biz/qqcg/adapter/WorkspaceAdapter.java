/*
 * Supplies the workspace grid items to the sortable grid base class, with 4 passed to the base
 * constructor. Each cell shows the item's icon and name, plus a hint badge only on the union entry
 * when the stored flag is set.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;

import app.broadcast.StorePrefs;
import app.model2.WorkInfo;

import java.util.List;

public class WorkspaceAdapter extends SortableGridAdapter { 

	private LayoutInflater inflater = null;
	public interface Callback {
	}
	private List<WorkInfo> workItems;
	

	/**
	 * workItems is the same list reference given to the base class, and getCount and getView read
	 * from it.
	 */
	public WorkspaceAdapter(Context context, List<WorkInfo> items, Callback parent) {
		super(context, items,4);
		workItems = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public int getCount() {
		return workItems==null ? 0 :  workItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		WorkspaceViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.workspace_gridview_item, parent, false);
			holder = new WorkspaceViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.workspace_item_img);
			holder.nameText = (TextView) convertView.findViewById(R.id.workspace_item_name);
			holder.hintView = convertView.findViewById(R.id.tishi_view);
			convertView.setTag(holder);
		} else {
			holder = (WorkspaceViewHolder) convertView.getTag();
		}
		WorkInfo workInfo = workItems.get(position);
		// img is used as a drawable resource id and set as the icon's background.
		holder.iconView.setBackgroundResource(workInfo.img);
		holder.nameText.setText(workInfo.name);
		// The hint appears only when getJmTishi returns 1 and the item's name is exactly "商家联盟";
		// it is hidden otherwise because recycled cells may have shown it.
		if((StorePrefs.getInstance().getJmTishi()==1)&&workInfo.name.equals("商家联盟")){
			holder.hintView.setVisibility(View.VISIBLE);
		}else {
			holder.hintView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private static class WorkspaceViewHolder {
		ImageView iconView;
		TextView nameText;
		View hintView;
	}
}
