/*
 * Lists members with their balance and registration date. Tapping a row's operation area opens a
 * balance detail screen for that member. setData stores the list, getCount measures it, and
 * getView binds a recycled row through a ViewHolder, attaching a new click listener on every bind.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.MemberBalanceDetailActivity;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.Member;
import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class MemberBalanceAdapter extends BaseAdapter{

	private List<Member> data=null;
	public int displayCount;
	private Context context;
	
	public MemberBalanceAdapter(Context context){
		// data is always null here, so displayCount starts at 0 until getCount runs after setData.
		displayCount=data==null?0:data.size();
		this.context=context;
	}
	
	public void setData(List<Member> data){
		this.data=data;
	}
	
	@Override
	public int getCount() {
		// Recounts on every call, so a null list shows no rows and the public displayCount field follows
		// the list last measured.
		displayCount=data==null?0:data.size();
		return displayCount;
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
		// The four views are looked up once for each new row and reused from the tag afterwards.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.memberbalance_listitem, null);
			viewHolder=new ViewHolder();
			viewHolder.registerTimeView=(TextView)convertView.findViewById(R.id.registertime);
			viewHolder.memberNameView=(TextView)convertView.findViewById(R.id.membername);
			viewHolder.balanceView=(TextView)convertView.findViewById(R.id.balance);
			viewHolder.operationLayout=(LinearLayout)convertView.findViewById(R.id.caozuo);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		// Declared final so the click listener below can capture this row's member. The listener
		// is replaced on every bind, so a recycled row opens the member it currently shows.
		final Member member = data.get(position);
		
		String name = NameFormatter.format(member.memberId);
        viewHolder.memberNameView.setText(name);
        // The balance shows with exactly two decimals: 8 becomes 8.00, and 3.456 becomes 3.46.
        DecimalFormat df=new DecimalFormat("0.00");
        viewHolder.balanceView.setText(String.valueOf(df.format(member.balance)));
        String registetTime = DateUtil.formatSecondsTime(member.registerDate, "yyyy-MM-dd");
        viewHolder.registerTimeView.setText(registetTime);
        viewHolder.operationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The detail screen receives the member id under the extra key "mid" and is
				// started from the adapter's context.
				Intent intent=new Intent();
				intent.setClass(context, MemberBalanceDetailActivity.class);
				intent.putExtra("mid", member.memberId);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	static class ViewHolder{
		TextView memberNameView;
		TextView balanceView;
		TextView registerTimeView;
		LinearLayout operationLayout;
		
	}

}
