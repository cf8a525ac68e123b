/*
 * Lets the user pick one coupon from all coupons in CouponDao and returns its id. A row tap
 * updates selectedIndex and the adapter's selectedPosition, which highlights the row. The confirm
 * button sends the coupon at selectedIndex back as couponsId with RESULT_OK.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.db.dao.CouponDao;
import app.model2.Coupon;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponSelectAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

/**
 * 优惠券选择
 */
public class SelectCouponsActivity extends BaseActivity2 {
	private ListView listView;
	
	private List<Coupon> coupons;
	private CouponSelectAdapter adapter;
	/**
	 * Starts at 0, so confirming without a tap returns the first coupon.
	 */
	private int selectedIndex = 0;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.selectnotice_activity);

		TitleBar2 bar = getTitleBar();
		bar.setTitle("选择优惠券", Color.rgb(255, 255, 255));
		// 返回
		bar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 确定
		bar.setRightButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int couponsId = 0;
				// With an empty list no result is set, so the caller gets the default canceled
				// result when the screen finishes.
				if(coupons.size()>selectedIndex&&selectedIndex>=0){
					couponsId = coupons.get(selectedIndex).couponId;
					Intent data = new Intent();
					data.putExtra("couponsId", couponsId);
					setResult(RESULT_OK,data);
				}
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.listview1);
		coupons = CouponDao.getInstance().getAllCoupons();
		adapter = new CouponSelectAdapter(this, coupons);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedIndex = position;
				// The adapter keeps its own copy of the index for drawing, so both must change
				// together before the redraw.
				adapter.selectedPosition = selectedIndex;
				adapter.notifyDataSetChanged();
			}
		});
	}
}
