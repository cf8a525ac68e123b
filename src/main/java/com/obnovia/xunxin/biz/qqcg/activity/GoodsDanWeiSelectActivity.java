/*
 * Lets the user pick one unit from a list fetched from the server and hands the choice back
 * through a callback. start() stores the listener and the current name and id in static fields
 * before launching, so they are in place when the list arrives. loadGoods sends the request, and
 * ListHandler builds one row per unit whose status is "1", marking the row that matches the
 * current id, or the current name when no id was given. Tapping a row moves the mark and
 * overwrites the static name and id. The confirm button passes those values to the listener, and
 * onDestroy clears the listener.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.GoodsApi;
import app.net.result.HttpResult;

public class GoodsDanWeiSelectActivity extends BaseActivity2 {

	Context context;
	/**
	 * Static so start() can hand the callback over without Intent extras; onDestroy nulls it, so
	 * the confirm button then reports to no one.
	 */
	private static ItemSelectListener selectListener;
	/**
	 * Check image of the currently marked row, kept so a tap can clear it and only one row shows
	 * the mark.
	 */
	private ImageView selectedImage;
	private ListHandler handler = new ListHandler(this);
	public LinearLayout loadingView;
	private LinearLayout listLayout;
	/**
	 * Holds the preselected unit on entry and the last tapped row afterwards; with no tap, confirm
	 * reports the values given to start().
	 */
	private static String selectedName;
	private static String selectedId;
	
	public static void start(Context context, String n, String id, ItemSelectListener l) {
		Intent starter = new Intent(context, GoodsDanWeiSelectActivity.class);
		GoodsDanWeiSelectActivity.selectListener = l;
		GoodsDanWeiSelectActivity.selectedName = n;
		GoodsDanWeiSelectActivity.selectedId = id;
		context.startActivity(starter);
	}
	
	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("基本/辅助单位", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Confirm reports the current name and id and then closes, while the back button closes
		// without calling the listener.
		titleBar.setRightButton("   确定  ", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(selectListener != null)
					selectListener.onSelect(selectedName, selectedId);
				finish();
			}
		});
	}
	
	/**
	 * loadingView and listLayout are assigned before the request because the handler reads both
	 * when the reply arrives; request code 0 is the value the handler checks.
	 */
	private void loadGoods() {
		loadingView = getLoadingLayout();
		listLayout = findViewById(R.id.list_ll);
		new GoodsApi(context, handler, 0).requestUnitQuery();
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.goods_danwei_sel_activity);
		context = this;
		
		initTitleBar();
		loadGoods();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		selectListener = null;
	}
	
	/**
	 * Holds the activity weakly so a pending reply does not keep a closed screen alive; a
	 * collected activity makes the message a no-op.
	 */
	static class ListHandler extends Handler {

		WeakReference<GoodsDanWeiSelectActivity> activityRef;
		
		ListHandler(GoodsDanWeiSelectActivity a) {
			activityRef = new WeakReference<GoodsDanWeiSelectActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			final GoodsDanWeiSelectActivity activity = activityRef.get();
			if(activity == null)
				return;
			// The loading view is hidden for any message, but rows are rebuilt only for what == 0.
			activity.loadingView.setVisibility(View.GONE);
			if(msg.what == 0) {
				// Cleared first so a repeated reply replaces the rows instead of appending to
				// them.
				activity.listLayout.removeAllViews();
				HttpResult result = (HttpResult)msg.getData().getSerializable("result");
				if(result.isSuccess()) {
					try {
						// Expects {"datas":{"list":[...]}} with status, name and id per entry; a
						// missing key throws JSONException, which stops the loop and leaves the
						// rows already added.
						JSONArray array = result.getJson().getJSONObject("datas").getJSONArray("list");
						for(int i = 0; i < array.length(); i++) {
							final JSONObject object = array.getJSONObject(i);
							// 只显示状态为 1 的单位
							if(object.isNull("status")
									|| !object.getString("status").equalsIgnoreCase("1"))
								continue;
							final View itemView = LayoutInflater.from(activity.context).inflate(R.layout.goods_danwei_item, null);
							final TextView nameView = itemView.findViewById(R.id.name_tv);
							nameView.setText(object.getString("name"));
							// A non-empty preselected id wins and is compared case-insensitively
							// to each id; only an empty id falls back to the name, e.g. id "" and
							// name "箱" marks the row named "箱".
							if(!TextUtils.isEmpty(activity.selectedId)) {
								if(activity.selectedId.equalsIgnoreCase(object.getString("id"))) {
									ImageView image = itemView.findViewById(R.id.select_state_img);
									image.setBackgroundResource(R.drawable.goods_select_item);
									activity.selectedImage = image;
								}
							} else {
								if(activity.selectedName.equalsIgnoreCase(object.getString("name"))) {
									ImageView image = itemView.findViewById(R.id.select_state_img);
									image.setBackgroundResource(R.drawable.goods_select_item);
									activity.selectedImage = image;
								}
							}
							// The id is kept in the tag so the click handler can read it back
							// without the JSON object.
							itemView.setTag(object.getString("id"));
							itemView.setOnLongClickListener(new UnitSelectLongClickListener(this, activity, nameView, object, itemView));
							itemView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(activity.selectedImage != null) {
										activity.selectedImage.setBackground(null);
									}
									ImageView image = itemView.findViewById(R.id.select_state_img);
									image.setBackgroundResource(R.drawable.goods_select_item);
									activity.selectedImage = image;
									
									// Writes the static fields directly, so the choice lasts until
									// the next start() call overwrites it.
									selectedName = ((TextView)itemView.findViewById(R.id.name_tv)).getText().toString();
									selectedId = (String) itemView.getTag();
								}
							});
							activity.listLayout.addView(itemView);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}  else {
					// On failure the server message is shown and the list stays empty, since it
					// was cleared above.
					Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Receives the name and id of the confirmed unit.
	 */
	public interface ItemSelectListener {
		
		public void onSelect(String uName, String uId);
	}
	
}
