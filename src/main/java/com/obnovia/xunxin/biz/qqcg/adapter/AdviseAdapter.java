/*
 * Lists store suggestions held as ReflectHolder items and opens the screen each one points to.
 * getView fills a row from an item's tag, hint and version and gives the button area an
 * AdviseClickListener. That listener, or the AdviseDialogCallback it creates, calls back into
 * openAdvise. openAdvise builds an Intent for the item's type class and adds the extras set here
 * for that screen.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.dao.AreaDao;
import app.broadcast.StorePrefs;
import app.model2.Area;
import app.model2.ReflectHolder;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.AdAddAndEditActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsAddActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsZhuanquAddActivity;
import com.obnovia.xunxin.biz.qqcg.activity.NewNoticeActivity;
import com.obnovia.xunxin.biz.qqcg.activity.SalesEditorActivity;
import com.obnovia.xunxin.biz.qqcg.activity.StoreEditorInformationActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 店铺优化建议列表的Adapter
 */
public class AdviseAdapter extends BaseAdapter {
	
	/**
	 * Starts empty, so getCount returns zero before setAdvises is called.
	 */
	private List<ReflectHolder> advises = new ArrayList<ReflectHolder>();
	
	Context context;

	public AdviseAdapter(Context context) {
		this.context = context;
	}
		
	/**
	 * Package-private so AdviseClickListener and AdviseDialogCallback can call it. advise.type is
	 * the Activity class to launch, and types without a branch below get no extras.
	 */
	void openAdvise(final ReflectHolder advise)
	{
		Intent intent = new Intent();
		intent.setClass(context, advise.type);
		if (advise.type == GoodsAddActivity.class) {
        	intent.putExtra("now_gc_id", -3);
        } else if (advise.type == StoreEditorInformationActivity.class){
        	Serializable si = StorePrefs.getInstance().getStoreInfo();
        	intent.putExtra("storeData", si);
        } else if (advise.type == SalesEditorActivity.class){	
        	intent.putExtra("salesone", (Serializable)advise.cache.get("salesone"));
        } else if (advise.type == NewNoticeActivity.class){
        	intent.putExtra("isNewNotice", 1);
        } else if (advise.type == AdAddAndEditActivity.class){	
        	intent.putExtra("open_type", 1);
        } else if (advise.type == GoodsZhuanquAddActivity.class){
        	// 专区商品添加
        	int pos = 0;
        	// With no cache, pos is the number of stored areas, one past the last index: three
        	// areas give pos 3 and no areaBean. With a cache, its "pos" entry picks an existing
        	// area from getAreas, which must then hold at least pos + 1 items.
        	if (advise.cache == null) {
        		pos = AreaDao.getInstance().countAreas();
        	} else {
        		List<Area> areas = AreaDao.getInstance().getAreas();
        		pos = (Integer)advise.cache.get("pos");
        		Bundle bundle = new Bundle();  
				bundle.putSerializable("areaBean", areas.get(pos));  
				intent.putExtras(bundle);
				intent.putExtra("open_type", 1);
        	}
        	intent.putExtra("pos", pos);
        }
		
		context.startActivity(intent);
	}

	/**
	 * A null argument keeps the current list, and no change notification is sent here.
	 */
	public void setAdvises(List<ReflectHolder> advises) {
		if (advises == null) {
			return;
		}
		this.advises = advises;
	}

	@Override
	public int getCount() {
		return advises.size();
	}

	@Override
	public Object getItem(int i) {
		return advises.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final AdviseViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.store_check_listitem,null);
			holder = new AdviseViewHolder();
			holder.titleTv = (TextView) view.findViewById(R.id.advise_title);
			holder.subtitleTv = (TextView) view.findViewById(R.id.advise_subtitle);
			holder.youhuaLayout = (RelativeLayout) view.findViewById(R.id.youhua_rl);
			holder.youhuaTv = (TextView) view.findViewById(R.id.youhua_tv);

			view.setTag(holder);
		} else {
			holder = (AdviseViewHolder) view.getTag();
		}
		
		final ReflectHolder advise = advises.get(i);
		
		holder.titleTv.setText(advise.tag);
		holder.subtitleTv.setText(advise.hint);
		// Version 0 shows a red "优化" label. Any other value shows the grey "已优化" label, and
		// AdviseClickListener then ignores taps on that row.
		if (advise.version == 0) {
			holder.youhuaTv.setText("优化");
			holder.youhuaTv.setTextColor(Color.rgb(178, 41, 41));//未优化字体红色
		} else {
			holder.youhuaTv.setText("已优化");
			holder.youhuaTv.setTextColor(Color.rgb(224, 224, 224));//已优化
		}
		// A new listener is attached on every bind, so a recycled row acts on the item it
		// currently shows.
		holder.youhuaLayout.setOnClickListener(new AdviseClickListener(AdviseAdapter.this, advise));
		
		return view;
	}
	
	static class AdviseViewHolder {
		TextView titleTv;
		TextView subtitleTv;
		
		RelativeLayout youhuaLayout;
		TextView youhuaTv;
	}
	
}
