/*
 * Binds credit records to list rows showing each record's name, score and creation time, recycling
 * row views through a view holder stored as the row's tag. setItems swaps in a new list, getCount
 * reports zero while none is set, and getView formats the time, leaving out the year for records
 * from the current year.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.CreditsRecord;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.Calendar;
import java.util.List;

public class CreditsAdapter2 extends BaseAdapter {

	private Context context;
	/**
	 * Null until setItems is called; getCount treats null as an empty list.
	 */
	private List<CreditsRecord> items = null;

	public CreditsAdapter2(Context context,int role) {
		this.context = context;
	}
	
	private void refresh(){
		
		
	}

	public void setItems(List<CreditsRecord> items) {
		this.items = items;
		refresh();
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is simply the position.
		return index;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		CreditsViewHolder creditsViewHolder;
		// A new row is inflated and its three text views cached in a holder only when no recycled
		// view is passed in; a recycled row brings its holder back through getTag.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.creditsperson_listitem, null);
			creditsViewHolder = new CreditsViewHolder();
			creditsViewHolder.nameView = (TextView) view.findViewById(R.id.credits_name);
			creditsViewHolder.scoreView = (TextView) view.findViewById(R.id.credits_score);
			creditsViewHolder.timeView = (TextView) view.findViewById(R.id.credits_time);
			view.setTag(creditsViewHolder);
		} else {
			creditsViewHolder = (CreditsViewHolder) view.getTag();
		}

		CreditsRecord creditsRecord = items.get(position);
		creditsViewHolder.scoreView.setText(String.valueOf(creditsRecord.score));
		// createTime is in seconds. The check below compares calendar years,
		// with the record time converted to milliseconds.
		String time = DateUtil.formatSecondsTime(creditsRecord.createTime, "yyyy-MM-dd HH:mm");
		// Drop the year part when the record is from the current year
		Calendar recordCalendar = Calendar.getInstance();
		// The long literal keeps the seconds-to-milliseconds product in long arithmetic.
		recordCalendar.setTimeInMillis(creditsRecord.createTime * 1000L);
		if(recordCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
		{
			// With the pattern above, the first five characters are the four-digit year and its
			// dash, so the text becomes "MM-dd HH:mm".
			time = time.substring(5, time.length());
		}
		creditsViewHolder.timeView.setText(time);
		creditsViewHolder.nameView.setText(creditsRecord.creditsName);
		return view;
	}

	
	
	static class CreditsViewHolder {
		TextView nameView;
		TextView scoreView;
		TextView timeView;
	}
	
}
