/*
 * Shows coupons as list rows. setData stores the list and getCount measures it on each call.
 * getView fills a recycled row with the grant time, the formatted member name, a threshold or
 * plain coupon label, a state badge and the remark. Each bind sets both the badge background and
 * its text in every branch, so a recycled row never keeps the previous coupon's state.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.Coupon2;
import app.util.DateUtil;

import java.util.Calendar;
import java.util.List;

public class CouponsAdapter extends BaseAdapter{

	private List<Coupon2> data=null;
	public int count;
	private Context context;
	
	public CouponsAdapter(Context context){
		count=data==null?0:data.size();
		this.context=context;
	}
	
	public void setData(List<Coupon2> data){
		this.data=data;
	}
	
	@Override
	public int getCount() {
		// Measured on every call, so a null list gives zero rows and the count follows whatever
		// list setData last stored.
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
		// Views are looked up once for each newly inflated row and are then reused through the
		// tag.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.membercoupons_listitem, null);
			viewHolder=new ViewHolder();
			viewHolder.getTimeView=(TextView)convertView.findViewById(R.id.gettime_tv);
			viewHolder.memberNameView=(TextView)convertView.findViewById(R.id.membername_tv);
			viewHolder.typeView=(TextView)convertView.findViewById(R.id.type_tv);
			viewHolder.stateView=(TextView)convertView.findViewById(R.id.state_tv);
			viewHolder.remarkView=(TextView)convertView.findViewById(R.id.remart_tv);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		Coupon2 coupon=data.get(position);
		
		// With the pattern yyyy-MM-dd HH:mm, a time in the current year starts with the four-digit
		// year. substring(5) then drops the year and its dash, leaving MM-dd HH:mm. Times from
		// other years keep the full form.
		String getTime = DateUtil.formatSecondsTime(coupon.createTime, "yyyy-MM-dd HH:mm");
		//今年的优惠券不显示年份
		String compareTime = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		if(getTime.startsWith(compareTime)){
			getTime=getTime.substring(5, getTime.length());
		}
		viewHolder.getTimeView.setText(getTime);
		String name = NameFormatter.format(coupon.memberId);
		viewHolder.memberNameView.setText(name);
		String type="";
		// A positive limitMoney builds a threshold label from limitMoney and couponMoney. Zero or
		// below falls back to the coupon's name.
		if(coupon.limitMoney>0){
			type="满"+coupon.limitMoney+"减"+coupon.couponMoney;
		}else {
			type=coupon.couponName;
		}
		
		viewHolder.typeView.setText(type);
		// State is checked in order. State 1 shows as used even if the end time has passed.
		// Otherwise the coupon counts as expired only when endTime is before now and limitTime is
		// non-zero. Anything else shows as unused.
		if(coupon.state==1){
			// setBackground is available from API 16. Older versions use setBackgroundDrawable
			// with the same drawable.
			if (Build.VERSION.SDK_INT >= 16) {
				viewHolder.stateView.setBackground(context.getResources().getDrawable(
						R.drawable.coupons_black_shape));
			} else {
				viewHolder.stateView.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.coupons_black_shape));
			}
			viewHolder.stateView.setText("已使用");
		}else if(coupon.endTime<System.currentTimeMillis()/1000&&coupon.limitTime!=0){
			if (Build.VERSION.SDK_INT >= 16) {
				viewHolder.stateView.setBackground(context.getResources().getDrawable(
						R.drawable.coupons_black_shape));
			} else {
				viewHolder.stateView.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.coupons_black_shape));
			}
			viewHolder.stateView.setText("已过期");
		}else {
			if (Build.VERSION.SDK_INT >= 16) {
				viewHolder.stateView.setBackground(context.getResources().getDrawable(
						R.drawable.coupons_red_shape));
			} else {
				viewHolder.stateView.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.coupons_red_shape));
			}
			viewHolder.stateView.setText("未使用");
		}
		     
        viewHolder.remarkView.setText(coupon.remark);
		return convertView;
	}
	
	static class ViewHolder{
		TextView getTimeView;
		TextView memberNameView;
		TextView typeView;
		TextView stateView;
		TextView remarkView;
	}

}
