/*
 * Lists store groups, each with its name, a discount line and a delete button. Delete records the
 * tapped group in selectedGroup and sends a delete request through StoreGroupHttpInterface with
 * the owner's handler and code 2. The owner can read that group back through getSelectedGroup when
 * handling the reply. The list itself is not changed here.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

import app.model2.StoreGroup;
import app.net.StoreGroupHttpInterface;

/**
 * 代理组
 *
 */
public class GroupAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	/**
	 * setGroups replaces this list by reference and does not notify the list view.
	 */
	private List<StoreGroup> groups = new ArrayList<StoreGroup>();
	private StoreGroup selectedGroup;

	public GroupAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public StoreGroup getSelectedGroup(){
		return selectedGroup;
	}
	
	
	public void setGroups(List<StoreGroup> groups) {
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int arg0) {
		return groups.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public final class GroupViewHolder {
		public TextView nameText;
		public TextView descText;
		public TextView deleteText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.agentgroup_item, parent, false);
			holder = new GroupViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.group_name);
			holder.descText = (TextView) convertView
					.findViewById(R.id.group_desc);
			holder.deleteText = (TextView) convertView
					.findViewById(R.id.group_del);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		StoreGroup tmpGroup = groups.get(position);
		holder.nameText.setText(tmpGroup.groupName);
		// The discount value is shown unchanged, followed by the 折 suffix.
		holder.descText.setText("该组消费享"+tmpGroup.discount+"折");
		// The position is stored in the tag so that the listener looks up the group at click time.
		holder.deleteText.setTag(position);
		holder.deleteText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int pos = (Integer) arg0.getTag();
				selectedGroup = groups.get(pos);
				StoreGroupHttpInterface storeGroupInterface = new StoreGroupHttpInterface(context, handler, 2);
				storeGroupInterface.deleteGroup(selectedGroup.groupId);
			}
		});
		return convertView;
	}

}
