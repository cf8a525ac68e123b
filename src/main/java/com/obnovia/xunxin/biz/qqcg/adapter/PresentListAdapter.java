/*
 * Shows each present as a row with an icon, its name and three counts. The icon comes from
 * pictureUrl for type 1 or from a coupon drawable for type 3. The first count adds up the
 * quantities whose switches are on, the second adds pointNum and cashNum, and the third adds
 * hitNum and changeNum.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.Present;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.util.ArrayList;
import java.util.List;

public class PresentListAdapter extends BaseAdapter {

	private Context context;
	private List<Present> presentList;
	public PresentListAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Replaces the list by reference and redraws; null makes getCount return 0.
	 */
	public void setPresentList(List<Present> presentList) {
		this.presentList = new ArrayList<Present>();
		this.presentList = presentList;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return presentList != null ? presentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return presentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every row and convertView is ignored, so the stored holder is
		// never read back.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.yypresent_item, parent, false);
		PresentViewHolder holder = new PresentViewHolder();
		holder.icon = (ImageView) v.findViewById(R.id.present_iv);
		holder.nameView = (TextView) v.findViewById(R.id.presentname_tv);
		holder.totalNumView = (TextView) v.findViewById(R.id.present_allnum_tv);
		holder.soldNumView = (TextView) v.findViewById(R.id.present_snum_tv);
		holder.holdNumView = (TextView) v.findViewById(R.id.present_hnum_tv);
		v.setTag(holder);
		Present present = presentList.get(position);
		// Other types, and type 1 with an empty URL, keep the layout's own icon.
		if(present.type == 1) {
			if(!TextUtils.isEmpty(present.pictureUrl)) {
				ImageLoader.getInstance().displayImage(present.pictureUrl, holder.icon, XunXinBizApplication.getInstance().goodsImageOptions);
			}
		} else if(present.type == 3){
			holder.icon.setImageResource(R.drawable.coupons);
		}
		holder.nameView.setText(present.name);
		int totalNum = 0;
		// Example: prizeSwitch 1 and commonSwitch 1 with num 5 and commonNum 10 give 15. Both
		// switches at 0, or any value other than 0 or 1, leave 0.
		if(present.prizeSwitch == 1 && present.commonSwitch == 1) {
			totalNum = present.commonNum + present.num;
		} else if(present.prizeSwitch == 1 && present.commonSwitch == 0) {
			totalNum = present.num;
		} else if(present.prizeSwitch == 0 && present.commonSwitch == 0) {
		} else if(present.prizeSwitch == 0 && present.commonSwitch == 1) {
			totalNum = present.commonNum;
		}
		// The slashes let the three adjacent views read as one line, for example "15/", "3" and
		// "/2".
		holder.totalNumView.setText(String.valueOf(totalNum)+"/");
		holder.soldNumView.setText(String.valueOf(present.pointNum+present.cashNum));
		holder.holdNumView.setText("/"+String.valueOf(present.hitNum+present.changeNum));
		return v;
	}
	
	static class PresentViewHolder {
		ImageView icon;
		TextView nameView;
		TextView totalNumView;
		TextView soldNumView;
		TextView holdNumView;
	}

}
