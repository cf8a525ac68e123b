/*
 * Shows the coupons read from MemberCouponDao as a list, with unused coupons first, and opens a
 * detail dialog when a row is tapped. onCreate runs initViews to create the adapter, find the
 * views, register refreshReceiver and fetch the repository, then setupListView to start a
 * CouponLoadTask. The task reads and sorts the coupons on a background thread. In onPostExecute it
 * replaces the coupons field and the adapter data with the same list, so a clicked position
 * indexes straight into coupons. Each credit-update broadcast triggers the same reload until
 * onDestroy unregisters the receiver.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.dao.MemberCouponDao;
import app.model2.Coupon2;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponsAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class MemberCouponsListActivity extends BaseActivity2 {
    private TitleBar2 titleBar = null;
    private ListView listView;
    private View progressView;
    private TextView emptyView; // 没有优惠券时的提示信息

    private MemberCouponDao repository;
    /**
     * Replaced as a whole by each load with the same list the adapter shows, which is why item
     * clicks can look up coupons.get(position) directly.
     */
    private List<Coupon2> coupons;

    private CouponsAdapter adapter;

	/**
	 * The dialog is shown before its fields are filled; this still works because the TextViews are
	 * found on the same inflated view the dialog already holds.
	 */
	private void showCouponDetail(Coupon2 coupon) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View couponsDialogView = inflater.inflate(R.layout.coupons_dialog, null, false);
		ContextThemeWrapper newContext = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(newContext);
		dialogBuilder.setView(couponsDialogView);
		dialogBuilder.show();
		
		TextView couponsNameTextView = (TextView) couponsDialogView.findViewById(R.id.couponsname_tv);
		TextView stateTextView = (TextView) couponsDialogView.findViewById(R.id.state_tv);
		TextView remarkTextView = (TextView) couponsDialogView.findViewById(R.id.remark_tv);
		TextView memberNameTextView = (TextView) couponsDialogView.findViewById(R.id.membername_tv);
		TextView orderNumTagTextView = (TextView) couponsDialogView.findViewById(R.id.order_tag);
		TextView orderNumTextView = (TextView) couponsDialogView.findViewById(R.id.order_tv);
		TextView createTimeTextView = (TextView) couponsDialogView.findViewById(R.id.createtime_tv);
		TextView endTimeTextView = (TextView) couponsDialogView.findViewById(R.id.endtime_tv);
		
		// A coupon with a spending threshold gets a generated label, e.g. limitMoney 100 and
		// couponMoney 10 give "满100减10优惠券"; a threshold of 0 or less falls back to couponName.
		couponsNameTextView.setText(coupon.limitMoney > 0 ? "满" + coupon.limitMoney + "减" + coupon.couponMoney + "优惠券" : coupon.couponName);
		// Only state 1 reveals the order-number row and its bound order; every other state hides
		// it and is shown as either expired or unused below.
		if (coupon.state == 1) {
			stateTextView.setText("已使用");
			stateTextView.setTextColor(getResources().getColor(R.color.state_black));
			orderNumTagTextView.setVisibility(View.VISIBLE);
			orderNumTextView.setVisibility(View.VISIBLE);
			orderNumTextView.setText(String.valueOf(coupon.bindOrder));
		} else {
			orderNumTagTextView.setVisibility(View.GONE);
			orderNumTextView.setVisibility(View.GONE);
			stateTextView.setTextColor(getResources().getColor(R.color.state_black));
			// endTime is in seconds, hence dividing the millisecond clock by 1000. A coupon counts
			// as expired only when limitTime is nonzero: endTime 1000, clock 2000 s and limitTime
			// 1 give "已过期", while limitTime 0 gives "未使用" in red.
			if (coupon.endTime < System.currentTimeMillis() / 1000 && coupon.limitTime != 0) {
				stateTextView.setText("已过期");
			}
			else {
				stateTextView.setTextColor(getResources().getColor(R.color.state_red));
				stateTextView.setText("未使用");
			}
		}
		remarkTextView.setText(coupon.remark);
		memberNameTextView.setText(NameFormatter.format(coupon.memberId));
		createTimeTextView.setText(DateUtil.formatSecondsTime(coupon.createTime, "yyyy年MM月dd日 HH:mm"));
		// An endTime equal to createTime marks a coupon with no end, shown as "无期限" instead of a
		// date.
		endTimeTextView.setText(coupon.createTime == coupon.endTime ? "无期限" : DateUtil.formatSecondsTime(coupon.endTime, "yyyy年MM月dd日 HH:mm"));
	}

    /**
     * Starting the task before attaching the adapter is fine, since onPostExecute runs later on
     * the UI thread, after this method has returned.
     */
    private void setupListView() {
        CouponLoadTask task = new CouponLoadTask();
        task.execute(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	showCouponDetail(coupons.get(position));
            }

        });
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the action MemberCreditsDetailActivity broadcasts after a successful score
            // submission, and it reloads the whole coupon list.
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")) {
                CouponLoadTask task = new CouponLoadTask();
                task.execute(0);
                progressView.setVisibility(View.GONE);
            }
        }

    };

    private void setupExtras() {
    }

    private void initViews() {
        coupons = new ArrayList<Coupon2>();
        adapter = new CouponsAdapter(this);
        listView = (ListView) findViewById(R.id.CreditsDital_list);
        emptyView = (TextView) findViewById(R.id.nocredits);
        progressView = getLoadingLayout();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");

        // Registered once per created activity; onDestroy unregisters it.
        registerReceiver(refreshReceiver, filter);
        repository = MemberCouponDao.getInstance();

    }

    /**
     * list排序
     */
    public void sortCoupons(List<Coupon2> coupons) {
        // Collections.sort is stable, so coupons the comparator calls equal keep the order the
        // repository returned.
        Collections.sort(coupons, new CouponComparator());
    }


    /**
     * Puts state 0 before state 1, and orders two state-0 coupons by createTime, newest first:
     * createTimes 100 and 200 sort as 200, 100. Two state-1 coupons, or any other state value,
     * compare as 0.
     */
    public class CouponComparator implements Comparator<Coupon2> {
        /**
         * @param obj1是被比较的对象
         * @param obj2是比较的对象
         */
        public int compare(Coupon2 obj1, Coupon2 obj2) {
            if (obj2.state == 1 && obj1.state == 0) {
                return -1;
            } else if (obj2.state == 0 && obj1.state == 1) {
                return 1;
            } else if (obj2.state == 0 && obj1.state == 0) {
                if (obj2.createTime > obj1.createTime) {
                    return 1;
                } else if (obj2.createTime < obj1.createTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
            return 0;
        }
    }


    /**
     * 查询数据库读取优惠券并排序
     */
    public class CouponLoadTask extends AsyncTask<Integer, Integer, List<Coupon2>> {
        @Override
        protected List<Coupon2> doInBackground(Integer... params) {
            // Loads and sorts a new list on the background thread. The coupons field is replaced
            // on the UI thread in onPostExecute.
            List<Coupon2> loaded = repository.getAll();
            sortCoupons(loaded);
            return loaded;

        }

        @Override
        protected void onPostExecute(List<Coupon2> result) {
            super.onPostExecute(result);
            coupons = result;
            // A null or empty result hides the list and shows emptyView, but the adapter is still
            // given the result.
            if (coupons == null || coupons.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            adapter.setData(result);
            adapter.notifyDataSetChanged();
        }
    }

    // =============Activity生命周期========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membercoupons_detail_activity);

        titleBar = this.getTitleBar();
        titleBar.setTitle("已发出优惠券", Color.rgb(0xff, 0xff, 0xff));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // initViews must run first, because the load task and the click listener use the
        // repository, adapter and views it sets.
        initViews();
        setupListView();
        setupExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initViews.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
