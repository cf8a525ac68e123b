/*
 * Fills a grid with one cell per ItemInfo, showing its icon drawable and its title. setAttachments
 * must be given a non-null list before the grid asks for a count, because getCount reads the
 * list's size directly. getView inflates a new cell on every call and never reuses convertView.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.ItemInfo;

import java.util.List;

/**
 * Gridview 
 *
 */
public class AttachmentGridAdapter extends BaseAdapter {

	private Context context;
	private List<ItemInfo> attachments;

	public AttachmentGridAdapter(Context cxt) {
		this.context = cxt;
	}

	public void setAttachments(List<ItemInfo> attachments) {
		this.attachments = attachments;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return null and 0 for every position, so the grid holds no item
		// objects and no stable ids.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemInfo attachment = attachments.get(position);
		View root = LayoutInflater.from(context).inflate(R.layout.gridview_item, parent, false);
		ImageView iconView = (ImageView) root.findViewById(R.id.iv_attachment_item);
		TextView titleView = (TextView) root.findViewById(R.id.tv_attachment_name);
		iconView.setImageDrawable(attachment.icon);
		titleView.setText(attachment.title);
		return root;
	}

}
