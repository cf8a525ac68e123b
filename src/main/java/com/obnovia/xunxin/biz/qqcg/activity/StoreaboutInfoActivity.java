/*
 * Shows the store's about page: a fixed layout under a white title whose back button finishes the
 * activity. initViews and initData run in that order after the title is set, but both have empty
 * bodies, so all content comes from the layout.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * 关于我们(商家使用)
 */
public class StoreaboutInfoActivity extends BaseActivity2 {


	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.store_about_activity);//关于我们
		
		TitleBar2 titleBar = this.getTitleBar();		//标题栏
		titleBar.setTitle("关于我们", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initViews();
		initData();
	}
	private void initViews(){
		
	}
	private void initData(){
		
	}

	protected void onDestroy() {
		super.onDestroy();
		
	};

}
