/*
 * Shows the supplier list from GoodsApi for one Goods2 and lets the user toggle any number of
 * entries on or off. launch() stores the Goods2 statically, onCreate() sets up the list and
 * requests suppliers, and SupplierSelectHandler fills items, reusing entries already in
 * config.supplierList. onDestroy() writes the selected entries back into config.supplierList, so
 * the caller reads the result from the object it passed in.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.model2.Goods2;
import app.model2.SupplierContact;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.LabelSelectAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsJYFSGXActivity extends BaseActivity2 {
	private Context context;

	/**
	 * Holds the launching screen's object by reference and is cleared only on a finishing destroy.
	 */
	private static Goods2 config;

	public static void launch(Context context, Goods2 goods) {
		config = goods;
		Intent intent = new Intent(context, GoodsJYFSGXActivity.class);
		context.startActivity(intent);
	}

	private ListView listView;
	private List<SupplierContact> items = new ArrayList<SupplierContact>();
	/**
	 * Becomes true only after a successful parse, so a failed or unanswered request never rewrites
	 * config.supplierList in onDestroy().
	 */
	private boolean loaded;
	private LabelSelectAdapter adapter;
	
	private SupplierSelectHandler handler = new SupplierSelectHandler(this);
	
	static class SupplierSelectHandler extends Handler {
		WeakReference<GoodsJYFSGXActivity> activityRef;
		SupplierSelectHandler(GoodsJYFSGXActivity activity) {
			activityRef = new WeakReference<GoodsJYFSGXActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final GoodsJYFSGXActivity activity = activityRef.get();
			// Drops replies that arrive after the activity was collected or config was cleared.
			if (activity == null || GoodsJYFSGXActivity.config == null) {
				return;
			}

			HttpResult result;
			switch (msg.what) {
			case 0: {
				result = (HttpResult) msg.getData().getSerializable("result");

				if (result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						JSONArray list = obj.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							boolean hasSelected = false;
							SupplierContact ss = new SupplierContact(item);
							// Reuse the already selected entry so its selection state is kept
							for (int j = 0 ; j < GoodsJYFSGXActivity.config.supplierList.size(); j++) {
								if (GoodsJYFSGXActivity.config.supplierList.get(j).supplierId == ss.supplierId) {
									activity.items.add(GoodsJYFSGXActivity.config.supplierList.get(j));
									hasSelected = true;
									break;
								}
							}
							if (!hasSelected) {
								activity.items.add(ss);
							}
						}
						// The adapter receives items only after the whole reply has been merged,
						// so the list shows every entry in one update.
						activity.adapter.setItems(activity.items);
						activity.loaded = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_jyfsgx_activity);

		listView = (ListView) findViewById(R.id.list_view);
		context = this;
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("选择供应商", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new LabelSelectAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (items.size() > position) {
					// A reused entry is the same object held in config.supplierList, so toggling
					// it here also changes that entry before any write-back.
					items.get(position).selected = !items.get(position).selected;
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		// Only one request is made per screen, which is why items is never cleared before the
		// handler fills it.
		GoodsApi api = new GoodsApi(context, handler, 0);
		api.requestSupplierList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Write the selected suppliers back to the goods
		if (loaded) {
			// Clearing and then re-adding keeps only entries that came back in the reply and are
			// selected. For example, config holding ids 3 and 7 and a reply of 3 and 5, with 3
			// selected and 5 not, ends as just 3, since 7 never entered items.
			config.supplierList.clear();
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).selected) {
					config.supplierList.add(items.get(i));
				}
			}
		}
		
		// Runs after the write-back, so a recreation destroy still saves the selection, but only a
		// finishing destroy clears config.
		if (isFinishing()) config = null;
	}
}
