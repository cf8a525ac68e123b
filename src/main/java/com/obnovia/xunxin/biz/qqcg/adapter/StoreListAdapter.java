package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.ApplyStatus;
import app.net.UnionStoreHttp;

import java.util.ArrayList;
import java.util.List;

/**
 * The alliance (结盟) stores of UnionStoreListActivity with their distance (detail.unusedInt, set
 * by the screen) and state: state 1 is allied; otherwise apply 1 means the other store asked to
 * ally, which "同意" accepts by applying back (reply to the screen's handler as message 103;
 * getCurrentStoreNum() then names that store), and apply 0 means our request is still pending.
 */
public class StoreListAdapter extends BaseAdapter {

	private final Context context;
	private final Handler handler;
	private List<ApplyStatus> stores = new ArrayList<ApplyStatus>();
	private String currentStoreNum = "";

	public StoreListAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setStores(List<ApplyStatus> stores) {
		this.stores = stores == null ? new ArrayList<ApplyStatus>() : stores;
	}

	/** The store number (account) of the last store accepted from this list. */
	public String getCurrentStoreNum() {
		return currentStoreNum;
	}

	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		return stores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.unionstore_list_item, parent, false);
		}
		final ApplyStatus store = stores.get(position);
		ImageView logo = (ImageView) convertView.findViewById(R.id.store_logo_iv);
		TextView name = (TextView) convertView.findViewById(R.id.store_name_tv);
		TextView distance = (TextView) convertView.findViewById(R.id.store_distance_tv);
		TextView state = (TextView) convertView.findViewById(R.id.store_state_tv);
		logo.setImageResource(R.drawable.commom_goods);
		if (store.detail != null) {
			name.setText(store.detail.storeName);
			int metres = store.detail.unusedInt;
			distance.setText(metres >= 1000 ? String.format(java.util.Locale.ROOT, "%.1fkm", metres / 1000.0) : metres + "m");
			if (store.detail.imageUrl != null && store.detail.imageUrl.startsWith("http")) {
				ImageLoader.getInstance().displayImage(store.detail.imageUrl, logo);
			}
		}
		state.setOnClickListener(null);
		state.setClickable(false);
		if (store.state == 1) {
			state.setText("已结盟");
		} else if (store.apply == 1) {
			state.setText("同意");
			state.setClickable(true);
			state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentStoreNum = store.detail == null ? "" : store.detail.memberName;
					new UnionStoreHttp(context, handler, 103).applyUnionStore(currentStoreNum);
				}
			});
		} else {
			state.setText("等待对方同意");
		}
		return convertView;
	}
}
