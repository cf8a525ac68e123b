/*
 * Shows a store's scan-order statistics for a time range: summary totals above an order list,
 * where tapping an order opens a refund dialog for it. The range starts as the single day given by
 * the "date" extra, or today, and is loaded once in onCreate; after that, only picks in the date
 * dialog reload it. OrderScanHandler receives the loader's reply, hides the loading layout, copies
 * the "sum" totals into five text views and rebuilds the order list for the adapter. startTime and
 * endTime are shared between the dialog, its callback and the loader.
 */
package com.obnovia.xunxin.biz.qqcg.activity.orderscan;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.StorePrefs;
import app.config.ServerConfig;
import common.core.app.data.loader.OrderStatLoader;
import common.core.app.data.model.DateFilterItem;
import app.net.result.HttpResult;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderScanActivity extends BaseActivity {
    // 顶部统计
    private TextView dateRangeView;
    private TextView orderCountView;
    private TextView totalAmountView;
    private TextView receivableView;
    private TextView platformDiscountView;
    private TextView actualReceivedView;
    private LinearLayout loadingView;

    /**
     * Built on the first order tap and reused for every later tap.
     */
    private RefundDialog refundDialog;
    private DateFilterDialog dateFilterDialog;
    private String startTime;
    private String endTime;
    /**
     * Created once in onCreate after initViews has set startTime and endTime, so the first load
     * uses the initial day; the date dialog's callback reuses the same loader.
     */
    private OrderStatLoader orderLoader;

    // 列表相关
    private RecyclerView recyclerView;
    private OrderListAdapter adapter;
    private List<OrderItem> orderList;

    /**
     * Holds the activity only through a weak reference, so a pending reply cannot keep the
     * activity alive.
     */
    private OrderScanHandler handler = new OrderScanHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_scan);
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle("扫码订单", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initViews();
        initRecyclerView();

        // Assigned before the load starts, because the handler hides this layout on the first
        // message.
        loadingView = getLoadingLayout();
        loadingView.setVisibility(View.VISIBLE);

        orderLoader = new OrderStatLoader(this, handler, 0);
        // This two-argument load sends only the range; no order type is used on this page.
        orderLoader.load(startTime, endTime);
    }

    private void initViews() {
        dateRangeView = (TextView) findViewById(R.id.tvDateRange);
        orderCountView = (TextView) findViewById(R.id.tvOrderCount);
        totalAmountView = (TextView) findViewById(R.id.tvTotalAmount);
        receivableView = (TextView) findViewById(R.id.tvReceivable);
        platformDiscountView = (TextView) findViewById(R.id.tvPlatformDiscount);
        actualReceivedView = (TextView) findViewById(R.id.tvActualReceived);

        String dateStr = getIntent().getStringExtra("date");
        // An absent or empty extra falls back to today's date in the same yyyy-MM-dd format, so
        // the label becomes 今天.
        if (TextUtils.isEmpty(dateStr)) {
            dateStr = DateUtil.formatDateAfterDays(0, "yyyy-MM-dd");
        }
        String dateType;
        if (dateStr.equalsIgnoreCase(DateUtil.formatDateAfterDays(0, "yyyy-MM-dd"))) {
            dateType = "今天";
        } else if (dateStr.equalsIgnoreCase(DateUtil.formatDateAfterDays(-1, "yyyy-MM-dd"))) {
            dateType = "昨天";
        } else {
            dateType = "自定义";
        }
        // The initial range is the whole day, from dateStr plus " 00:00" to dateStr plus " 23:59".
        startTime = dateStr + " 00:00";
        endTime = dateStr + " 23:59";
        dateRangeView.setText(dateType + " | " + startTime + "至" + endTime);

        dateRangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created lazily with an empty string as its last argument, then reused.
                if (dateFilterDialog == null) {
                    dateFilterDialog = new DateFilterDialog(OrderScanActivity.this,
                            new DateFilterDialog.OnDateSelectedListener() {
                                @Override
                                public void onDateSelected(DateFilterItem dateFilterItem) {
                                    // Updates the shared range, reloads with the new times and
                                    // relabels with the chosen item's own label.
                                    loadingView.setVisibility(View.VISIBLE);
                                    startTime = dateFilterItem.getStartTime();
                                    endTime = dateFilterItem.getEndTime();
                                    orderLoader.load(startTime, endTime);
                                    dateRangeView.setText(dateFilterItem.getLabel() + " | " + dateFilterItem.getStartTime() + "至" + dateFilterItem.getEndTime());
                                }
                            }, "");
                }
                // Opens preselected at the current range, with type 0.
                dateFilterDialog.show(startTime, endTime, 0);
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.orderListRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        orderList = new ArrayList<>();
        adapter = new OrderListAdapter(this, orderList);
        recyclerView.setAdapter(adapter);

        adapter.setOnOrderClickListener(new OrderListAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(int position, String status) {
                // Taps on positions for which getItem returns null are ignored.
                if (adapter.getItem(position) != null) {
                    if (refundDialog == null) {
                        refundDialog = new RefundDialog(OrderScanActivity.this,
                                new RefundDialog.OnRefundListener() {
                                    @Override
                                    public void onRefunded() {
                                    }
                                });
                    }
                    // The same dialog is reopened with the tapped order's id each time.
                    refundDialog.show(adapter.getItem(position).getOrderId());
                }
            }
        });
    }

    /**
     * Handler中解析API返回的JSON数据
     */
    static class OrderScanHandler extends Handler {
        WeakReference<OrderScanActivity> wActivity;

        OrderScanHandler(OrderScanActivity activity) {
            this.wActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderScanActivity activity = wActivity.get();
            // A reply that arrives after the activity has been collected is dropped.
            if (activity == null) {
                return;
            }
            // Hidden for every message, whatever msg.what is and whether or not the request
            // succeeded.
            activity.loadingView.setVisibility(View.GONE);
            Bundle data = msg.getData();
            HttpResult result = (HttpResult) data.getSerializable("result");
            if (msg.what == 0) {
                if (result.isSuccess()) {
                    JSONObject jo = result.getJson();
                    if (!jo.isNull("datas")) {
                        try {
                            JSONObject datas = jo.getJSONObject("datas");
                            // 更新顶部统计数据
                            if (!datas.isNull("sum")) {
                                JSONObject sum = datas.getJSONObject("sum");
                                if (!sum.isNull("useful_order"))
                                    activity.orderCountView.setText(sum.getString("useful_order"));
                                if (!sum.isNull("allmoney"))
                                    activity.totalAmountView.setText(sum.getString("allmoney"));
                                if (!sum.isNull("should_money"))
                                    activity.receivableView.setText(sum.getString("should_money"));
                                if (!sum.isNull("platform_coupons_exmoney"))
                                    activity.platformDiscountView.setText(sum.getString("platform_coupons_exmoney"));
                                if (!sum.isNull("paymoney"))
                                    activity.actualReceivedView.setText(sum.getString("paymoney"));
                            }
                            // 解析订单列表
                            activity.orderList = new ArrayList<>();
                            // A missing "list" leaves the list empty and so zeroes the totals
                            // below.
                            if (!datas.isNull("list")) {
                                JSONArray orderArrayList = datas.getJSONArray("list");
                                for (int i = 0; i < orderArrayList.length(); i++) {
                                    try {
                                        JSONObject orderObj = orderArrayList.getJSONObject(i);
                                        // member_name is read without an isNull check, so an order
                                        // without it throws and is skipped by the empty catch, as
                                        // are orders missing id, pay_name, create_time_text or any
                                        // amount.
                                        String memberName = orderObj.getString("member_name");
                                        // A non-empty nickname is appended in parentheses, so "m"
                                        // and "n" give "m(n)".
                                        if (!orderObj.isNull("member_nickname") && !TextUtils.isEmpty(orderObj.getString("member_nickname")))
                                            memberName = memberName + "(" + orderObj.getString("member_nickname") + ")";
                                        String refundStatus = "";
                                        // Only refund_status "1" marks an order 已退单.
                                        if (!orderObj.isNull("refund_status") && "1".equalsIgnoreCase(orderObj.getString("refund_status")))
                                            refundStatus = "已退单";
                                        // Amounts are stored with the currency symbol in front;
                                        // the last argument, the cash-order flag, is always empty
                                        // on this page.
                                        activity.orderList.add(new OrderItem(
                                                orderObj.getString("id"),
                                                orderObj.getString("pay_name"),
                                                orderObj.getString("create_time_text"),
                                                memberName,
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("allmoney"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("platform_coupons_exmoney"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("should_money"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("paymoney"),
                                                refundStatus,
                                                ""
                                        ));
                                    } catch (Exception e) {}
                                }
                            }
                            // Passing the rebuilt list, even an empty one, replaces the rows shown
                            // before.
                            activity.adapter.setData(activity.orderList);
                            // With no orders, all five totals are reset to zero, overriding values
                            // just copied from "sum".
                            if (activity.orderList.size() == 0) {
                                activity.orderCountView.setText("0");
                                activity.totalAmountView.setText("0.00");
                                activity.receivableView.setText("0.00");
                                activity.platformDiscountView.setText("0.00");
                                activity.actualReceivedView.setText("0.00");
                            }
                        } catch (JSONException e) {
                            // The adapter is cleared on this path, so no previous rows remain.
                            e.printStackTrace();
                            activity.orderList = new ArrayList<>();
                            activity.adapter.setData(activity.orderList);
                            activity.orderCountView.setText("0");
                            activity.totalAmountView.setText("0.00");
                            activity.receivableView.setText("0.00");
                            activity.platformDiscountView.setText("0.00");
                            activity.actualReceivedView.setText("0.00");
                        }
                    }
                } else {
                    // On failure the result's message is shown as a toast, and the totals and list
                    // keep their earlier values.
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
