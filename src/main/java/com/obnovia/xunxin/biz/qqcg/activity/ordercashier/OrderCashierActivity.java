/*
 * Shows a store's cashier-order statistics for a time range: a row of summary totals above a list
 * of orders, each of which opens a detail web page when tapped. The range starts as the single day
 * given by the "date" extra, or today, and the order type comes from the "type" extra. Every
 * onResume, and every pick in the date dialog, passes startTime, endTime and orderType to an
 * OrderStatLoader. The loader answers through OrderCashierHandler, which hides the loading layout,
 * copies the response's "meta" totals into the text views and rebuilds the order list for the
 * adapter. startTime, endTime and orderType are shared state, read both by the dialog and by every
 * load call.
 */
package com.obnovia.xunxin.biz.qqcg.activity.ordercashier;

import android.content.Intent;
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

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.WebViewActivity;
import com.obnovia.xunxin.biz.qqcg.activity.orderscan.DateFilterDialog;
import com.obnovia.xunxin.biz.qqcg.activity.orderscan.OrderItem;
import com.obnovia.xunxin.biz.qqcg.activity.orderscan.OrderListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家端 - 收银订单统计页
 */
public class OrderCashierActivity extends BaseActivity {
    // 顶部统计
    private TextView dateRangeView;
    private TextView orderCountView;          // 售出单量
    private TextView totalAmountView;         // 订单金额
    private TextView receivableView;          // 应收金额
    private TextView platformDiscountView;    // 平台优惠金额
    private TextView actualReceivedView;      // 线上实收金额
    private TextView offlineActualView;       // 线下实收金额
    private TextView noOrderRefundView;       // 无订单退款总计
    private LinearLayout loadingView;

    private DateFilterDialog dateFilterDialog;
    private String startTime;
    private String endTime;
    /**
     * Set in onCreate from the "type" extra and later by the date dialog when it returns a
     * non-empty type; the same value is sent with every load and is preselected whenever the
     * dialog opens.
     */
    private int orderType = 0;
    /**
     * Recreated on each onResume, so the date dialog's callback always loads through the most
     * recent loader; it stays null until the first onResume.
     */
    private OrderStatLoader orderLoader;

    // 列表相关
    private RecyclerView recyclerView;
    private OrderListAdapter adapter;
    /**
     * Replaced by a fresh list on every successful response; the adapter only sees the new list
     * because the handler passes it through setData.
     */
    private List<OrderItem> orderList;

    /**
     * Holds the activity only through a weak reference, so a late response cannot keep a finished
     * activity in memory.
     */
    private OrderCashierHandler handler = new OrderCashierHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cashier);
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle("收银订单", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 获取传入的type参数，默认0
        orderType = getIntent().getIntExtra("type", 0);

        initViews();
        initRecyclerView();

        // Must be assigned before any response arrives, because handleMessage hides this layout on
        // every message without a null check.
        loadingView = getLoadingLayout();
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate fetches the stats and list again each time the page
        // returns to the foreground, for example after the detail page opened from the list is
        // closed.
        orderLoader = new OrderStatLoader(this, handler, 0);
        orderLoader.load(startTime, endTime, orderType);
    }

    private void initViews() {
        dateRangeView = (TextView) findViewById(R.id.tvDateRange);
        orderCountView = (TextView) findViewById(R.id.tvOrderCount);
        totalAmountView = (TextView) findViewById(R.id.tvTotalAmount);
        receivableView = (TextView) findViewById(R.id.tvReceivable);
        platformDiscountView = (TextView) findViewById(R.id.tvPlatformDiscount);
        actualReceivedView = (TextView) findViewById(R.id.tvActualReceived);
        offlineActualView = (TextView) findViewById(R.id.tvActualReceived1);
        noOrderRefundView = (TextView) findViewById(R.id.no_order_refund_total_price);

        // The "date" extra must use the "yyyy-MM-dd" format, because the label
        // is picked by a string comparison. Any other string is labelled "自定义".
        String dateStr = getIntent().getStringExtra("date");
        if (TextUtils.isEmpty(dateStr)) {
            // An absent or empty extra falls back to today's date, so the label becomes 今天.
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
        // The range covers the whole chosen day at minute precision, from dateStr plus " 00:00" to
        // dateStr plus " 23:59"; these strings go to the loader unchanged.
        startTime = dateStr + " 00:00";
        endTime = dateStr + " 23:59";
        dateRangeView.setText(dateType + " | " + startTime + "至" + endTime);

        dateRangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built lazily on the first tap and reused for later taps; the "cashier" argument
                // is fixed when the dialog is constructed.
                if (dateFilterDialog == null) {
                    dateFilterDialog = new DateFilterDialog(OrderCashierActivity.this,
                            new DateFilterDialog.OnDateSelectedListener() {
                                @Override
                                public void onDateSelected(DateFilterItem dateFilterItem) {
                                    // Shows the loading layout, updates the shared range, reloads
                                    // and then relabels; the label text comes from the chosen
                                    // item, not from the 今天/昨天 logic above.
                                    loadingView.setVisibility(View.VISIBLE);
                                    startTime = dateFilterItem.getStartTime();
                                    endTime = dateFilterItem.getEndTime();
                                    // A type is only taken when it is non-empty, so an item
                                    // without one keeps the previous orderType; the string is
                                    // parsed as a decimal int.
                                    if (!TextUtils.isEmpty(dateFilterItem.getType())) {
                                        orderType = Integer.parseInt(dateFilterItem.getType());
                                    }
                                    orderLoader.load(startTime, endTime, orderType);
                                    dateRangeView.setText(dateFilterItem.getLabel() + " | " + dateFilterItem.getStartTime() + "至" + dateFilterItem.getEndTime());
                                }
                            }, "cashier");
                }
                // Each opening preselects the current range and order type, so a reopened dialog
                // matches the last load.
                dateFilterDialog.show(startTime, endTime, orderType);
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
                // A tap on a position for which getItem returns null does nothing.
                if (adapter.getItem(position) != null) {
                    Intent intent = new Intent();
                    intent.setClass(OrderCashierActivity.this, WebViewActivity.class);
                    intent.putExtra("title", "收银订单详情");
                    // The detail page URL carries the store id, the login token and the tapped
                    // order's id as query parameters.
                    intent.putExtra("weburl", ServerConfig.getAppWebsite() + "/index.php?se="
                            + StorePrefs.getInstance().getStoreId() + "&m=Wap&c=Order&a=cashierOrderInfo&token="
                            + AppSettings.getInstance().getToken() + "&pt=2&cl=0&id="
                            + adapter.getItem(position).getOrderId());
                    intent.putExtra("noShare", true);
                    // order_id is only added for orders whose refund status is empty, meaning
                    // orders the handler did not mark 已退单 because their order_state was "10".
                    if (TextUtils.isEmpty(adapter.getItem(position).getRefundStatus())) {
                        intent.putExtra("order_id", adapter.getItem(position).getOrderId());
                    }
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Handler中解析API返回的JSON数据
     */
    static class OrderCashierHandler extends Handler {
        WeakReference<OrderCashierActivity> wActivity;

        OrderCashierHandler(OrderCashierActivity activity) {
            this.wActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderCashierActivity activity = wActivity.get();
            // A message that arrives after the activity has been collected is dropped.
            if (activity == null) {
                return;
            }
            // Hidden for every message, before msg.what or the result is checked.
            activity.loadingView.setVisibility(View.GONE);
            Bundle data = msg.getData();
            HttpResult result = (HttpResult) data.getSerializable("result");
            // Only messages with what == 0 are parsed; any other value just hides the loading
            // layout.
            if (msg.what == 0) {
                if (result.isSuccess()) {
                    JSONObject jo = result.getJson();
                    if (!jo.isNull("datas")) {
                        try {
                            JSONObject datas = jo.getJSONObject("datas");
                            // 更新顶部统计数据
                            if (!datas.isNull("meta")) {
                                JSONObject meta = datas.getJSONObject("meta");
                                // Each total is written only when its key is present and not null,
                                // so a missing key leaves the previous text on screen.
                                if (!meta.isNull("payed_num"))
                                    activity.orderCountView.setText(meta.getString("payed_num"));
                                if (!meta.isNull("order_amount"))
                                    activity.totalAmountView.setText(meta.getString("order_amount"));
                                if (!meta.isNull("receive_amount"))
                                    activity.receivableView.setText(meta.getString("receive_amount"));
                                if (!meta.isNull("platform_coupons_money"))
                                    activity.platformDiscountView.setText(meta.getString("platform_coupons_money"));
                                if (!meta.isNull("online_actual_amount"))
                                    activity.actualReceivedView.setText(meta.getString("online_actual_amount"));
                                if (!meta.isNull("offline_actual_amount"))
                                    activity.offlineActualView.setText(meta.getString("offline_actual_amount"));
                                if (!meta.isNull("no_order_refund_total_price"))
                                    activity.noOrderRefundView.setText(meta.getString("no_order_refund_total_price"));
                            }
                            // 解析订单列表
                            activity.orderList = new ArrayList<>();
                            // A missing or null "list" leaves the new list empty, which triggers
                            // the zeroed totals below.
                            if (!datas.isNull("list")) {
                                JSONArray orderArrayList = datas.getJSONArray("list");
                                for (int i = 0; i < orderArrayList.length(); i++) {
                                    // Each order has its own try, so an order lacking a key read
                                    // with getString (order_id, create_time_text or one of the
                                    // amounts) is skipped without dropping the other orders.
                                    try {
                                        JSONObject orderObj = orderArrayList.getJSONObject(i);
                                        String memberName = "";
                                        if (!orderObj.isNull("member_name"))
                                            memberName = orderObj.getString("member_name");
                                        // A non-empty nickname is appended in parentheses:
                                        // member_name "m" and member_nickname "n" give "m(n)", and
                                        // with no member_name the result is "(n)".
                                        if (!orderObj.isNull("member_nickname") && !TextUtils.isEmpty(orderObj.getString("member_nickname")))
                                            memberName = memberName + "(" + orderObj.getString("member_nickname") + ")";
                                        String refundStatus = "";
                                        // order_state "10" is the only state labelled 已退单; the
                                        // click handler reads this label to decide whether to pass
                                        // order_id.
                                        if (!orderObj.isNull("order_state") && "10".equalsIgnoreCase(orderObj.getString("order_state")))
                                            refundStatus = "已退单";

                                        String payTypeName = "";
                                        if (!orderObj.isNull("pay_type_name"))
                                            payTypeName = orderObj.getString("pay_type_name");
                                        String isCashOrder = "0";
                                        // Cash orders are detected only for store type 2 or 4 with
                                        // cash charge flag 0; orders from every other store keep
                                        // "0".
                                        if ((StorePrefs.getInstance().getStoreType() == 2 || StorePrefs.getInstance().getStoreType() == 4) && StorePrefs.getInstance().getCashChargeFlag() == 0) {
                                            if (!orderObj.isNull("cash_charge_account")) {
                                                try {
                                                    String cashCharge = orderObj.getString("cash_charge_account");
                                                    // A positive amount marks a cash order: "12.50"
                                                    // gives "1", "0.00" gives "0", and a non-numeric
                                                    // value throws and is caught as "0".
                                                    isCashOrder = (!TextUtils.isEmpty(cashCharge) && Double.parseDouble(cashCharge) > 0) ? "1" : "0";
                                                } catch (Exception cashE) {
                                                    isCashOrder = "0";
                                                }
                                            }
                                        }
                                        // All four amounts are stored as display strings with the
                                        // store's currency symbol in front, so if the symbol is ¥,
                                        // "30.00" becomes "¥30.00".
                                        activity.orderList.add(new OrderItem(
                                                orderObj.getString("order_id"),
                                                payTypeName,
                                                orderObj.getString("create_time_text"),
                                                memberName,
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("order_amount"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("platform_coupons_money"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("receive_amount"),
                                                StorePrefs.getInstance().getCurrencySymbol() + orderObj.getString("order_actual_amount"),
                                                refundStatus,
                                                isCashOrder
                                        ));
                                    } catch (Exception e) {
                                        // skip broken order item
                                    }
                                }
                            }
                            // The adapter receives the rebuilt list even when it is empty, which
                            // replaces the rows shown before.
                            activity.adapter.setData(activity.orderList);
                            // With no orders, all seven totals are reset to zero, overriding any
                            // values just copied from "meta".
                            if (activity.orderList.size() == 0) {
                                activity.orderCountView.setText("0");
                                activity.totalAmountView.setText("0.00");
                                activity.receivableView.setText("0.00");
                                activity.platformDiscountView.setText("0.00");
                                activity.actualReceivedView.setText("0.00");
                                activity.offlineActualView.setText("0.00");
                                activity.noOrderRefundView.setText("0.00");
                            }
                        } catch (JSONException e) {
                            // A JSON error while reading datas, meta or the list array resets
                            // every total to zero.
                            e.printStackTrace();
                            activity.orderCountView.setText("0");
                            activity.totalAmountView.setText("0.00");
                            activity.receivableView.setText("0.00");
                            activity.platformDiscountView.setText("0.00");
                            activity.actualReceivedView.setText("0.00");
                            activity.offlineActualView.setText("0.00");
                            activity.noOrderRefundView.setText("0.00");
                        }
                    }
                } else {
                    // A failed request shows the result's message as a short toast and leaves the
                    // totals and the list as they were.
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
