/*
 * Feeds a list or grid with fixed entries, each a drawable icon beside a text label, taken from
 * two parallel arrays that setData can replace. getView builds every cell from scratch and binds
 * the icon and label found at the same index in both arrays.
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

public class MemberGuideAdapter extends BaseAdapter {

	String[] titles = {"会员设置", "会员分布", "会员签到", "会员积分"};
	int[] icons = {R.drawable.member_setting, R.drawable.member_distribution, R.drawable.member_sign, R.drawable.member_points};
	
	private Context context;
	
	public MemberGuideAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * Both arrays are swapped by reference. icons needs at least as many entries as titles, since
	 * the count comes from titles and getView reads icons at the same index.
	 */
	public void setData(String[] titles, int[] icons){
		this.icons = icons;
		this.titles = titles;
	}
	
	@Override
	public int getCount() {
		return this.titles.length;
	}

	@Override
	public Object getItem(int pos) {
		return this.titles[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(this.context).inflate(R.layout.member_guide_item, parent, false);
		MemberGuideViewHolder holder = new MemberGuideViewHolder();
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon);
		holder.name = (TextView)view.findViewById(R.id.tv_name);
		view.setTag(holder);
		
		holder.icon.setImageResource(this.icons[pos]);
		holder.name.setText(this.titles[pos]);
		return view;
	}

	class MemberGuideViewHolder {
		ImageView icon;
		TextView name;
	}
}
