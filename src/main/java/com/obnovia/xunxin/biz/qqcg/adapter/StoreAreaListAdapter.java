/*
 * Backs a ListView with Area records, alternating between two row layouts by position parity and
 * cycling a title background and a name color through nine-entry tables. Each row shows the area's
 * figure image, loaded by URL or by file path, and six label slots filled from the area's JSON
 * label list. getView reuses a recycled row only when its holder's layoutType matches the parity
 * of the requested position, and inflates a fresh row otherwise. Both tables are indexed modulo
 * their length, so from the tenth row on the entries wrap back to the first.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.model2.Area;

public class StoreAreaListAdapter extends BaseAdapter {
	
	private List<Area> items = null;
	private Context context;
	
	/**
	 * Title backgrounds are chosen by position modulo nine. For example, position 10 takes index
	 * 1, the second drawable.
	 */
	private int[] areaImages = new int[] {
			R.drawable.store_zhuanqu1,
			R.drawable.store_zhuanqu2,
			R.drawable.store_zhuanqu3,
			R.drawable.store_zhuanqu4,
			R.drawable.store_zhuanqu5,
			R.drawable.store_zhuanqu6,
			R.drawable.store_zhuanqu7,
			R.drawable.store_zhuanqu8,
			R.drawable.store_zhuanqu9
	};
	
	/**
	 * Name colors follow the same modulo rule, so each area's title background and name color come
	 * from the same index.
	 */
	private int[] areaColors = new int[] {
			R.color.storearea_color1,
			R.color.storearea_color2,
			R.color.storearea_color3,
			R.color.storearea_color4,
			R.color.storearea_color5,
			R.color.storearea_color6,
			R.color.storearea_color7,
			R.color.storearea_color8,
			R.color.storearea_color9
	};
	
	public StoreAreaListAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Even positions inflate the first layout and odd positions the second. layoutType records
	 * which one (0 or 1, equal to position % 2) so getView can decide whether a recycled row can
	 * be reused.
	 */
	private View createItemView(int position) {
		AreaViewHolder viewHolder = new AreaViewHolder();
		View convertView = null;
		if(position%2 == 0){
			convertView = LayoutInflater.from(this.context).inflate(R.layout.goods_zhuanqu_manage_item1, null);
			viewHolder.layoutType=0;
		}else{
			convertView = LayoutInflater.from(this.context).inflate(R.layout.goods_zhuanqu_manage_item2, null);
			viewHolder.layoutType=1;
		}
		// getView reads the holder fields without null checks, so both item layouts must define
		// every id looked up here.
		viewHolder.topView = (View)convertView.findViewById(R.id.top_view);
		viewHolder.areaTitle = (RelativeLayout) convertView.findViewById(R.id.area_title);
		viewHolder.areaName = (TextView)convertView.findViewById(R.id.area_name);
		viewHolder.image = (ImageView)convertView.findViewById(R.id.img);
		viewHolder.label1 = (TextView) convertView.findViewById(R.id.label_1);
		viewHolder.label2 = (TextView) convertView.findViewById(R.id.label_2);
		viewHolder.label3 = (TextView) convertView.findViewById(R.id.label_3);
		viewHolder.label4 = (TextView) convertView.findViewById(R.id.label_4);
		viewHolder.label5 = (TextView) convertView.findViewById(R.id.label_5);
		viewHolder.label6 = (TextView) convertView.findViewById(R.id.label_6);
		
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	public void setItems(List<Area> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AreaViewHolder areaViewHolder = null;
		if(convertView == null) {
			convertView = createItemView(position);
			areaViewHolder = (AreaViewHolder)convertView.getTag();
		}
		else {
			areaViewHolder = (AreaViewHolder)convertView.getTag();
			// A recycled row built for the other parity is discarded and a new one inflated. For
			// example, position 3 handed a row built for position 2 gets a fresh odd-layout row.
			if(areaViewHolder.layoutType!=position%2){
				convertView = createItemView(position);
				areaViewHolder = (AreaViewHolder)convertView.getTag();
			}
		}
		
		// Bound only after the layout check, so the holder used below always belongs to the view
		// that is returned.
		Area area = items.get(position);
		
		View topView = areaViewHolder.topView;
		if(position == 0) {
			topView.setVisibility(View.VISIBLE);
		}
		else {
			topView.setVisibility(View.GONE);
		}
		areaViewHolder.areaTitle.setBackgroundResource(areaImages[position % areaImages.length]);
		//图片加载
		if (!TextUtils.isEmpty(area.areaFigure)) {
			// Only a leading lowercase h is loaded unchanged; any other non-empty figure is
			// wrapped as a file URI.
			if(area.areaFigure.startsWith("h")){
				ImageLoader.getInstance().displayImage(area.areaFigure, areaViewHolder.image, XunXinBizApplication.getInstance().goodsImageOptions);
			}else{

				String uri = ImageDownloader.Scheme.FILE.wrap(area.areaFigure);
	        	ImageLoader.getInstance().displayImage(uri, areaViewHolder.image, XunXinBizApplication.getInstance().goodsImageOptions);
			}
			
		}
		else{
			// An empty figure shows the default goods drawable as the image.
			areaViewHolder.image.setImageResource(R.drawable.commom_goods);
		}
		
		areaViewHolder.areaName.setText(area.areaName);
		// areaColors holds resource ids, not color values, so each one is resolved through
		// getColor before use.
		areaViewHolder.areaName.setTextColor(context.getResources().getColor(areaColors[position % areaColors.length]));
		
		//标签设置
		List<String> labels = new ArrayList<String>();
		// If the label list cannot be parsed, labels stays the empty list and all six label views
		// show the placeholder text.
		try {
			labels = area.getLabelList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Each of the six slots shows the "word" field of the matching JSON entry, and a missing
		// entry shows the placeholder text. A JSON error stops at that slot and leaves the later
		// labels showing the placeholder text.
		areaViewHolder.label1.setText("未定义");
		areaViewHolder.label2.setText("未定义");
		areaViewHolder.label3.setText("未定义");
		areaViewHolder.label4.setText("未定义");
		areaViewHolder.label5.setText("未定义");
		areaViewHolder.label6.setText("未定义");
		// The checks inside repeat the size test for each slot, so a list of two entries fills
		// label1 and label2 and sets the other four to the placeholder.
		if(labels != null && labels.size() > 0){
			try {
				if(labels.size() > 0 && labels.get(0).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(0).toString());
					areaViewHolder.label1.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label1.setText("未定义");
				
				if(labels.size() > 1 && labels.get(1).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(1).toString());
					areaViewHolder.label2.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label2.setText("未定义");
				
				if(labels.size() > 2 && labels.get(2).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(2).toString());
					areaViewHolder.label3.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label3.setText("未定义");
				
				if(labels.size() > 3 && labels.get(3).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(3).toString());
					areaViewHolder.label4.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label4.setText("未定义");
				if(labels.size() > 4 && labels.get(4).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(4).toString());
					areaViewHolder.label5.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label5.setText("未定义");
				if(labels.size() > 5 && labels.get(5).toString() != "null"){
					JSONObject json = new JSONObject(labels.get(5).toString());
					areaViewHolder.label6.setText(json.get("word").toString());
				}
				else
					areaViewHolder.label6.setText("未定义");
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}

		// This may be a different view than the one passed in, when the layout type had to change.
		return convertView;
	}
	
	/**
	 * 只刷新列表
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * The fields are private but still readable from the enclosing adapter, because Java lets an
	 * outer class access a nested class's private members.
	 */
	static class AreaViewHolder {
		/**
		 * 0 for the even-position layout and 1 for the odd one; getView compares it with position
		 * % 2 before reusing a row.
		 */
		private int layoutType;
		private View topView;
		private RelativeLayout areaTitle;
		private TextView areaName;
		private ImageView image;
		private TextView label1;
		private TextView label2;
		private TextView label3;
		private TextView label4;
		private TextView label5;
		private TextView label6;
	}

}
