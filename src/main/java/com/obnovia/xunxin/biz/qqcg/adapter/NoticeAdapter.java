/*
 * Lists notices with a title, content, publish time and first image, and lets one row be chosen
 * through a CheckBox on each row. selectedPosition holds the single choice. Checking a box stores
 * that row's position and redraws, and every bind unchecks the other boxes, so at most one row
 * appears checked. setSelectedPosition sets the choice from outside the adapter in the same way.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import app.model2.Notice;
import app.util.DateUtil;

import java.util.List;

public class NoticeAdapter extends BaseAdapter{

	private List<Notice>data;
	private Context context;
	/**
	 * Starts at 0, so the first row shows as checked until another row is chosen.
	 */
	private   int selectedPosition = 0;           
	public NoticeAdapter(Context context,List<Notice>data){
		this.context=context;
		this.data=data;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.notice_layout_listitem, parent, false);
			viewHolder=new ViewHolder();
			viewHolder.imageView=(ImageView)convertView.findViewById(R.id.notice_iv);
			TextView textView=(TextView)convertView.findViewById(R.id.new_tv);
			viewHolder.contentView=(TextView)convertView.findViewById(R.id.content_tv);
			viewHolder.titleView=(TextView)convertView.findViewById(R.id.title_tv);
			viewHolder.timeView=(TextView)convertView.findViewById(R.id.time_tv);
			viewHolder.leftLayout=(RelativeLayout)convertView.findViewById(R.id.noticeleft_rl);
			RelativeLayout rightLayout=(RelativeLayout)convertView.findViewById(R.id.noticeright_rl);
			viewHolder.checkBox=(CheckBox)convertView.findViewById(R.id.item_cb_notice);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		viewHolder.leftLayout.setVisibility(View.VISIBLE);

		Notice notice=data.get(position);
		String time = DateUtil.formatSecondsTime(notice.createTime, "yyyy-MM-dd HH:mm");
		viewHolder.timeView.setText("发布时间:  "+time);
		// A null or empty title falls back to a fixed default title.
		if(!TextUtils.isEmpty(notice.title)){
			viewHolder.titleView.setText(notice.title);
		}else {
			viewHolder.titleView.setText("公告");
		}
		viewHolder.contentView.setText(notice.content);
		// Shows the placeholder drawable when the URL list is null or empty, or when its first
		// entry is an empty string. Otherwise the first URL is loaded with the app's shared goods
		// image options.
		if (notice.getUrls()==null ||notice.getUrls().size()<=0 || "".equals(notice.getUrls().get(0))) {
			viewHolder.imageView.setImageResource(R.drawable.commom_goods);
		}else {
			ImageLoader.getInstance().displayImage(	notice.getUrls().get(0),
					viewHolder.imageView,XunXinBizApplication.getInstance().goodsImageOptions);
		}
		
		// The position is kept in the box's tag, so the listener reads the row the box currently
		// belongs to, even after recycling.
		viewHolder.checkBox.setTag(position);
		// The listener is attached before the setChecked calls below, so checking the selected row
		// during a bind also fires it, and it stores the same position again.
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking acts; selectedPosition moves only when a box becomes checked.
				if(isChecked) {
					int p=(Integer) buttonView.getTag();
					selectedPosition=p;
					notifyDataSetChanged();			
				}
			}
        });
		if(selectedPosition==position) {
			viewHolder.checkBox.setChecked(true);
		}
		else {
			viewHolder.checkBox.setChecked(false);
		}
		return convertView;
	}
	
	static class ViewHolder{
		TextView timeView;
		TextView titleView;
		TextView contentView;
		ImageView imageView;
		RelativeLayout leftLayout;
		CheckBox checkBox;
	}
}
