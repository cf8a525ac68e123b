/*
 * Lists credit records with the member's name, score, credit name and creation time. The row count
 * comes from the public count field, not from the list. The constructor sets count to 0 because
 * credits is still null at that point, and setCredits leaves it unchanged. Rows therefore appear
 * only after a caller assigns count, which must not exceed the list size.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.CreditsRecord;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import java.util.List;

public class CreditsAdapter3 extends BaseAdapter {

	public int count;// 积分条数
	private List<CreditsRecord> credits = null;
	private Context context;

	public CreditsAdapter3(Context context) {
		this.count = credits == null ? 0 : credits.size();
		this.context = context;
	}

	public void setCredits(List<CreditsRecord> cs) {
		this.credits = cs;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int i) {
		return credits.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		CreditsViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.creditsmanage_listitem, null);
			holder = new CreditsViewHolder();
			holder.memberNameTv = (TextView) view.findViewById(R.id.credits_membername);
			holder.scoreTv = (TextView)view.findViewById(R.id.credits_score);
			holder.creditNameTv = (TextView)view.findViewById(R.id.credits_name);
			holder.timeTv = (TextView)view.findViewById(R.id.credits_time);
			view.setTag(holder);
		} else {
			holder = (CreditsViewHolder) view.getTag();
		}
		
        final CreditsRecord credit = credits.get(i);
        // A non-empty name from NameFormatter for the member id is shown first; otherwise the
        // record's own memberName is used.
        String realName = NameFormatter.format(credit.memberId);
		if (TextUtils.isEmpty(realName)){
			holder.memberNameTv.setText(credit.memberName);
		} else {
			holder.memberNameTv.setText(realName);
		} 
		holder.scoreTv.setText(String.valueOf(credit.score));
		holder.creditNameTv.setText(credit.creditsName);
		// Cutting from index 5 drops the four-digit year and the dash of the "yyyy-MM-dd HH:mm"
		// pattern, leaving the month, day and time.
		String time = DateUtil.formatSecondsTime(credit.createTime, "yyyy-MM-dd HH:mm");
		holder.timeTv.setText(time.substring(5, time.length()));
		return view;
	}
	
	static class CreditsViewHolder {
		TextView memberNameTv;
		TextView scoreTv;
		TextView creditNameTv;
		TextView timeTv;
	}
}
