/*
 * Lists coupons with a checkbox and ticks only the row at selectedPosition, which the owning
 * screen sets before it refreshes the list. Each row shows the amount, the minimum spend, how many
 * days the coupon lasts and the names of its excluded classes, looked up through ClassDao. A null
 * coupon list gives zero rows.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.db.dao.ClassDao;
import app.model2.Coupon;
import app.broadcast.StorePrefs;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.List;

public class CouponSelectAdapter extends BaseAdapter {
	/**
	 * -1 matches no position, so no row is ticked until a caller sets an index.
	 */
	public int selectedPosition = -1;

	public class CouponViewHolder {
		public CheckBox item_cb_notice;
		TextView coupons_money_tv;
		TextView limitmoney_tv, limittime_tv;

		TextView limittype_tv;
		public TextView dollar_tv;

	}

	public List<Coupon> coupons = null;
	Context context;

	public CouponSelectAdapter(Context context, List<Coupon> couponslist) {
		super();
		this.context = context;
		coupons = couponslist;
	}

	@Override
	public int getCount() {
		if (coupons == null) {
			return 0;
		}
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the Coupon; callers read the
		// coupon from coupons.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouponViewHolder cvh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_coupons_list_item, null);
			cvh = new CouponViewHolder();
			cvh.item_cb_notice = (CheckBox) convertView.findViewById(R.id.item_cb_notice);
			cvh.coupons_money_tv = (TextView) convertView.findViewById(R.id.coupons_money_tv);
			cvh.limitmoney_tv = (TextView) convertView.findViewById(R.id.limitmoney_tv);
			cvh.limittime_tv = (TextView) convertView.findViewById(R.id.limittime_tv);
			cvh.dollar_tv = (TextView) convertView.findViewById(R.id.dollar_tv);
			// The currency symbol is set only when a row is inflated, so a recycled row keeps the
			// symbol it read at that time.
			cvh.dollar_tv.setText(StorePrefs.getInstance().getCurrencySymbol());//显示货币符号

				cvh.limittype_tv = (TextView) convertView.findViewById(R.id.limittype_tv);
			convertView.setTag(cvh);
		} else {
			cvh = (CouponViewHolder) convertView.getTag();
		}
		final Coupon coupon = coupons.get(position);

		if (position == selectedPosition) {
			cvh.item_cb_notice.setChecked(true);

		} else {
			cvh.item_cb_notice.setChecked(false);

		}

		
		
		cvh.coupons_money_tv.setText(String.valueOf(coupon.money));
		cvh.limitmoney_tv.setText("消费满" + coupon.limitMoney + "使用");
		// A limitTime of 0 means the coupon never expires; any other value is shown in days, so 30
		// gives "使用期限：30天".
		if (coupon.limitTime == 0) {
			cvh.limittime_tv.setText("使用期限：无期限");
		} else {
			cvh.limittime_tv.setText("使用期限：" + coupon.limitTime + "天");
		}
		// Joins the class names with "、" and adds none after the last one, so three ids give
		// "A、B、C". An empty id list leaves the string empty, and the label then says that every
		// class can be used.
		String classNames = "";
		List<String> classIdlist = coupon.getClassIds();

		for (int i = 0; i < classIdlist.size(); i++) {
			if (i < classIdlist.size() - 1) {
				classNames += ClassDao.getInstance().getClassNameById(classIdlist.get(i))
						+ "、";
			} else {
				classNames += ClassDao.getInstance().getClassNameById(classIdlist.get(i));
			}

		}
			if (!TextUtils.isEmpty(classNames)) {
				cvh.limittype_tv.setText("不可用分类：" + classNames  );
			} else {
				cvh.limittype_tv.setText("不可用分类：所有分类都可用");
			}

		return convertView;
	}
}
