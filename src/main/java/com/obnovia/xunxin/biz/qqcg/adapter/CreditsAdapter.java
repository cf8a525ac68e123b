/*
 * Lists members with their total score and registration date. getCount measures the list on each
 * call, and getView binds each recycled row through a ViewHolder.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.Member;
import app.util.DateUtil;

import java.util.List;

public class CreditsAdapter extends BaseAdapter{

	private List<Member> data=null;
	public int count;
	private Context context;
	
	public CreditsAdapter(Context context){
		count=data==null?0:data.size();
		this.context=context;
	}
	
	public void setData(List<Member> data){
		this.data=data;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows, and the count follows the list setData last stored.
		count=data==null?0:data.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Views are looked up once for each new row; recycled rows reuse the holder kept in the
		// tag.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.membercredits_listitem, null);
			viewHolder=new ViewHolder();
			viewHolder.nameView=(TextView)convertView.findViewById(R.id.credits_name);
			viewHolder.numView=(TextView)convertView.findViewById(R.id.credits_num);
			viewHolder.timeView=(TextView)convertView.findViewById(R.id.credits_time);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		Member member=data.get(position);
		
		String name = NameFormatter.format(member.memberId);
		viewHolder.nameView.setText(name);
		// Turns the score into its decimal text before it is shown.
		viewHolder.numView.setText(String.valueOf(member.sumScore));
		// Only the day of registration is shown, without the time.
		String registetTime = DateUtil.formatSecondsTime(member.registerDate, "yyyy-MM-dd");
		viewHolder.timeView.setText(registetTime);

		return convertView;
	}
	
	static class ViewHolder{
		TextView nameView;
		TextView numView;
		TextView timeView;
		
	}

}
