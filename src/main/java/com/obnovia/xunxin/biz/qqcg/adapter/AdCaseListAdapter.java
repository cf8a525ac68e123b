/*
 * Backs a ListView with a list of AdSpot records, turning each into a row that shows its
 * description, a colored state label, an image, the invested amount with the remaining balance,
 * and a member count. The caller supplies the list through setItems and then calls
 * notifyDataSetChanged. getCount treats a null list as empty, while getItem and getView index into
 * the list directly. Rows are recycled through AdViewHolder, which the first inflation stores as
 * the view's tag so later binds skip the findViewById lookups.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;

import java.text.DecimalFormat;
import java.util.List;

import app.broadcast.StorePrefs;
import app.model2.AdSpot;

public class AdCaseListAdapter extends BaseAdapter {
	
	/**
	 * Null until setItems runs. It holds the caller's list itself, so edits to that list show on
	 * screen only after notifyDataSetChanged.
	 */
	public List<AdSpot> items = null;
	private Context context;
	/**
	 * Caches a row's child views. It is stored as the row view's tag on inflation and read back
	 * when the ListView hands a recycled row to getView.
	 */
	static class AdViewHolder {
		TextView descText;
		TextView stateText;
		TextView investText;
		TextView flowText;
		ImageView imageView;
		View topView;		
	}
	
	/**
	 * Always prints two decimal places: 12.5 becomes 12.50 and 3 becomes 3.00.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	
	public AdCaseListAdapter(Context context) {
		this.context = context;
	}
	
	public void setItems(List<AdSpot> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdViewHolder adViewHolder = null;
		if(convertView == null) {
			// The row is inflated with no parent, which the suppressed lint warning refers to, so
			// layout_* attributes on the item layout's root are not applied.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.adcase_list_item, null);
			adViewHolder = new AdViewHolder();
			adViewHolder.descText = (TextView)convertView.findViewById(R.id.ad_desc);
			adViewHolder.stateText = (TextView)convertView.findViewById(R.id.ad_state);
			adViewHolder.investText = (TextView)convertView.findViewById(R.id.toufang_haisheng);
			adViewHolder.flowText = (TextView)convertView.findViewById(R.id.yinliu_num);
			adViewHolder.imageView = (ImageView)convertView.findViewById(R.id.ad_img);
			adViewHolder.topView = (View)convertView.findViewById(R.id.top_view);
			convertView.setTag(adViewHolder);
		}
		else {
			adViewHolder = (AdViewHolder)convertView.getTag();
		}
		
		View topView = adViewHolder.topView;
		// Only the first row shows the top spacer. The else branch matters because a row recycled
		// from position 0 would otherwise keep the spacer visible.
		if(position == 0) {
			topView.setVisibility(View.VISIBLE);
		}
		else {
			topView.setVisibility(View.GONE);
		}
		
		AdSpot adSpot = items.get(position);
		adViewHolder.descText.setText(adSpot.description);
		// Maps the numeric state to a label and a color. States 3 and 5 show the same paused
		// label. A value outside -1 to 8 matches no case, so the row keeps whatever text and color
		// it had when it was last bound.
		switch (adSpot.state) {
		case -1:
			adViewHolder.stateText.setText("待充值");
			adViewHolder.stateText.setTextColor(Color.rgb(255, 145, 0));
			break;
		case 0:
			adViewHolder.stateText.setText("待审核");
			adViewHolder.stateText.setTextColor(Color.rgb(21, 72, 180));
			break;
		case 1:
			adViewHolder.stateText.setText("余额不足");
			adViewHolder.stateText.setTextColor(Color.rgb(255, 145, 0));
			break;
		case 2:
			adViewHolder.stateText.setText("未通过");
			adViewHolder.stateText.setTextColor(Color.rgb(129, 129, 129));
			break;
		case 3:
			adViewHolder.stateText.setText("已暂停");
			adViewHolder.stateText.setTextColor(Color.rgb(129, 129, 129));
			break;
		case 4:
			adViewHolder.stateText.setText("已删除");
			adViewHolder.stateText.setTextColor(Color.rgb(129, 129, 129));
			break;
		case 5:
			adViewHolder.stateText.setText("已暂停");
			adViewHolder.stateText.setTextColor(Color.rgb(129, 129, 129));
			break;
		case 6:
			adViewHolder.stateText.setText("投放中");
			adViewHolder.stateText.setTextColor(Color.rgb(154, 1, 1));
			break;
		case 7:
			adViewHolder.stateText.setText("退款中");
			adViewHolder.stateText.setTextColor(Color.rgb(154, 1, 1));
			break;
		case 8:
			adViewHolder.stateText.setText("已退款");
			adViewHolder.stateText.setTextColor(Color.rgb(129, 129, 129));
			break;
		
		}
		
		// 广告图
		ImageLoader.getInstance().displayImage(adSpot.picture, adViewHolder.imageView, new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.advertise_normal)
		.showImageForEmptyUri(R.drawable.advertise_normal)
		.showImageOnFail(R.drawable.advertise_normal)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build());
		// 投放金额与余额
		adViewHolder.investText.setText("投放" + priceFormat.format(adSpot.totalInvest)+StorePrefs.getInstance().getCurrencyUnit()+"，还剩"+priceFormat.format(adSpot.balance)+StorePrefs.getInstance().getCurrencyUnit());
		// The member count is the rank field, printed as a plain integer after the fixed prefix.
		adViewHolder.flowText.setText("已引流" + adSpot.rank + "个会员");
		
		return convertView;
	}
	
	/**
	 * 只刷新列表
	 */
	@Override
	public void notifyDataSetChanged() {
		// Only forwards to the base class. Callers invoke it after setItems so the ListView
		// re-reads getCount and rebinds the visible rows.
		super.notifyDataSetChanged();
	}

}
