/*
 * Lets the user view and edit specification groups through SpecNameEditPopup. The group and goods
 * lists, plus a result callback, arrive through static fields that start sets before it launches
 * the screen, because the Intent carries none of them. refreshSpecList rebuilds one row per group
 * from specGroups, and each popup's result callback calls it again. Leaving with the Done button
 * reports onFinished(true), while the back key or the title back button reports false. onDestroy
 * then clears the static fields, so start must run again before every launch.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.Goods;
import app.model2.ItemGroup;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.SpecNameEditPopup;

import java.util.List;

/**
 * 规格管理
 */
public class SpecManageActivity extends BaseActivity2 {

	private LinearLayout specContainer;
	private LinearLayout emptyView;

	/**
	 * Static handoff from start. A second start overwrites these values for any instance still
	 * open, and they stay set until onDestroy.
	 */
	static private List<ItemGroup> specGroups;
	static private List<Goods> specItems;
	static private SpecChangeCallback resultCallback;
	
	/**
	 * Stores the given list references themselves, so the popups work on the caller's lists.
	 */
	public static void start(Context c, List<ItemGroup> groups, List<Goods> items, SpecChangeCallback callback) {
		resultCallback = callback;
		specGroups = groups;
		specItems = items;
		Intent intent = new Intent(c, SpecManageActivity.class);
		c.startActivity(intent);
	}
	
	/**
	 * Reports the change to the callback before finishing. A null callback just finishes.
	 */
	private void confirmAndFinish() {
		if (SpecManageActivity.resultCallback != null) SpecManageActivity.resultCallback.onFinished(true);
		this.finish();
	}

	/**
	 * 刷新规格列表
	 */
	private void refreshSpecList() {
		// Clears the old rows so that every call rebuilds the list from specGroups.
		specContainer.removeAllViews();
		
		// With no groups the method returns at once and leaves the empty view as it is.
		if (specGroups == null) return;
		
		for (int index = 0; index < specGroups.size(); index++) {
			ItemGroup sgItem = specGroups.get(index);
			// A lone group titled "默认" that has items gets no rows if its first item's title is
			// "默认" or if every title is empty. In that case the method returns before the empty
			// view is touched.
			if (specGroups.size() == 1 && sgItem.title.equalsIgnoreCase("默认") && sgItem.items.size() > 0) {
				if (sgItem.items.get(0).title.equalsIgnoreCase("默认")) return; // 默认
				
				boolean any = false; // 是否有一个规格
				for (int pItemIndex = 0; pItemIndex < sgItem.items.size(); pItemIndex++) {
					if (!TextUtils.isEmpty(sgItem.items.get(pItemIndex).title)) any = true;
				}
				if (!any) return;
			}
			// A final copy of the loop index, so each row's listener opens the popup on its own
			// group.
			final int groupIndex = index;
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					new SpecNameEditPopup(SpecManageActivity.this, specGroups, groupIndex, specItems, new SpecNameEditPopup.ResultCallback() {
						@Override public void onResult(String resultString) {
							SpecManageActivity.this.refreshSpecList();
						}
					});
				}
			};
			View col = LayoutInflater.from(SpecManageActivity.this).inflate(R.layout.new_spec_manage_item, null);
			TextView titleView = (TextView) col.findViewById(R.id.spec_group_tv);
			TextView itemView = (TextView) col.findViewById(R.id.spec_item_tv);
			titleView.setText(sgItem.title);
			// The second line shows the group's item titles joined by ItemGroup.joinItemTitles.
			itemView.setText(sgItem.joinItemTitles());
			col.setOnClickListener(listener);
			specContainer.addView(col);
		}
		// This method only hides the empty view and never shows it, so if the rows drop to none
		// the view keeps its earlier visibility.
		if (specContainer.getChildCount() > 0) emptyView.setVisibility(View.GONE);
	}
	
	public interface SpecChangeCallback {
		public abstract void onFinished(boolean changed);
	}

	/**
	 * super finishes the screen first; the callback then reports that nothing was confirmed.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (SpecManageActivity.resultCallback != null) SpecManageActivity.resultCallback.onFinished(false);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.spec_manage_activity);

		// 标题
		TitleBar2 actionBar = this.getTitleBar();
		actionBar.setTitle("规格管理", Color.rgb(255, 255, 255));
		actionBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() { // 左按钮
			@Override
			public void onClick(View arg0) {
				// The title bar's back button reports the same false result as the back key.
				SpecManageActivity.this.finish();
				if (SpecManageActivity.resultCallback != null) SpecManageActivity.resultCallback.onFinished(false);
			}
		});
		actionBar.setRightButton(" 完成   ", new View.OnClickListener() { // 右按钮
			@Override
			public void onClick(View arg0) {
				SpecManageActivity.this.confirmAndFinish();
			}
		});
		
		specContainer = (LinearLayout) this.findViewById(R.id.linearLayout);
		emptyView = (LinearLayout) this.findViewById(R.id.empty_ll);
		this.refreshSpecList();
		
		// 添加规格项
		findViewById(R.id.add_spec_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the single default group is hidden, so no rows show, this edits group 0 in
				// place instead of adding a new group. specGroups must be non-null here because
				// size() is called on it.
				if (specContainer.getChildCount() == 0 && specGroups.size() == 1) { // 列表为空且只有一个分组
					new SpecNameEditPopup(SpecManageActivity.this, specGroups, 0, specItems, new SpecNameEditPopup.ResultCallback() {
						@Override public void onResult(String resultString) { // 重建
							SpecManageActivity.this.refreshSpecList();
						}
					});
				} else { // 新建一个规格
					// Passes Integer.MAX_VALUE as the group index instead of an existing index,
					// which is the case the comment labels as creating a new spec.
					new SpecNameEditPopup(SpecManageActivity.this, specGroups, Integer.MAX_VALUE, specItems, new SpecNameEditPopup.ResultCallback() {
						@Override public void onResult(String resultString) { // 重建
							SpecManageActivity.this.refreshSpecList();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Clears the static references so the lists and callback are not held after the screen closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SpecManageActivity.specGroups = null;
		SpecManageActivity.specItems = null;
		SpecManageActivity.resultCallback = null;
	}
}
