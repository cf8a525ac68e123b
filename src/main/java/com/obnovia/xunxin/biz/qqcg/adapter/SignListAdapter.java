/*
 * Lists sign-in records as rows of member name, score, sign-in type and time. setItems caches the
 * list size in the public count field, and getCount reports that cached value rather than the
 * list's live size. The list must therefore be handed in again through setItems after it changes.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.SignRecord;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SignListAdapter extends BaseAdapter {

	private List<SignRecord> items = new ArrayList<SignRecord>();
	private Context context;
	
	public SignListAdapter(Context context) {
		this.context = context;
	}
	
	public void setItems(List<SignRecord> items){
		this.items = items;
		this.count = this.items.size();
	}
	
	/**
	 * Public, and within this class written only by setItems. If it exceeds the list size, getView
	 * will be asked for positions the list does not have.
	 */
	public int count = 0;
	
	@Override
	public int getCount() {

		return this.count;
	}

	@Override
	public Object getItem(int position) {

		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SignViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.sign_listitem, parent, false);
			holder = new SignViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.sname);
			holder.credits = (TextView) convertView.findViewById(R.id.scredits);
			holder.type = (TextView) convertView.findViewById(R.id.stype);
			holder.time = (TextView) convertView.findViewById(R.id.stime);

			convertView.setTag(holder);
		} else {
			holder = (SignViewHolder) convertView.getTag();
		}
		
		SignRecord sign = this.items.get(position);

		// A name from NameFormatter for the memberId wins. When it is empty or null, the record's
		// own memberName is shown.
		String memberName = NameFormatter.format(sign.memberId);
		if(!TextUtils.isEmpty(memberName)){
			holder.name.setText(memberName);
		} else {
			holder.name.setText(sign.memberName);
		}
		
		holder.credits.setText(String.valueOf(sign.score));
		// signType 1 shows the APP label; any other value, including 0, shows the in-store label.
		if(sign.signType == 1){
			holder.type.setText("APP");
		} else {
			holder.type.setText("进店");
		}
		
		String timeText = DateUtil.formatSecondsTime(sign.signTime,
				"MM-dd HH:mm");
		holder.time.setText(timeText);
		
		return convertView;
	}

	public final class SignViewHolder {
		public TextView name;
		public TextView credits;
		public TextView type;
		public TextView time;
	}

}
