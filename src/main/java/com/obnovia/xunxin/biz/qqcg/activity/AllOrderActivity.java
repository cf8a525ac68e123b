/*
 * Shows one shop's orders from the local order store, sorted and revealed 100 rows at a time.
 * OrderLoadTask reads and sorts in the background, then sets orderList, resets the page to 1 and
 * binds the adapter on the main thread. Broadcasts for downloaded, confirmed, delivered or deleted
 * orders start a new load. Pull-to-refresh only posts a sync command. The static pageNo is shared
 * with the handler, onLoadMore and updateList. initData must run before initViews, and the
 * receiver it registers is unregistered in onDestroy.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.dao.OrderDao;
import app.model2.Order;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.OrderListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AllOrderActivity extends BaseActivity2 implements XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {
    private OrderListAdapter orderAdapter;
    private XListView orderListView;
    /**
     * Filled from the "mid" extra in onCreate; a missing extra gives "-1".
     */
    private String shopId = "0";
    private String shopName = "";
    /**
     * Static, so it outlives this activity and is shared by every instance; each load result
     * resets it to 1.
     */
    private static int pageNo = 1;
    private OrderDao orderManager;
    public LinearLayout loadingLayout;
    private List<Order> orderList = null;
    private Handler handler;
    private String orderCacheKey;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noDataLayout;
    private BroadcastReceiver receiver;

    public AllOrderActivity() {
        // Created in the constructor, so it binds to the looper of the thread building the
        // activity, normally the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 104:
                        HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                        if (result.isSuccess()) {
                            Intent intent = new Intent();
                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_deleteall_success");
                            sendBroadcast(intent);
                        } else {
                            Toast.makeText(AllOrderActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Sent before a reload on download broadcasts; because it is queued, the reset
                    // runs on a later main-thread pass.
                    case 1:
                        pageNo = 1;
                        break;
                    case 2:
                        // Uses the list from the last load; the adapter already holds it from a
                        // mode 1 update, so only the visible count grows.
                        updateList(pageNo, orderList, 2);

                        break;

                    default:
                        break;
                }
            }
        };

        // The four actions it handles are the ones added to the filter in initData; only the
        // download action also resets paging.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                Message message;
                if (intentAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                    message = handler.obtainMessage(1);
                    handler.sendMessage(message);
                    new OrderLoadTask().execute(0);

                } else if (intentAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success")
                        || intentAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success")
                        || intentAction.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success")) {

                    new OrderLoadTask().execute(0);

                }
            }

        };

    }

    /**
     * Shows min(pageNo*100, size) rows and enables pull-to-load only while rows remain hidden.
     * Mode 1 also hands the list to the adapter; the page used is the static pageNo. Example with
     * 250 orders: page 1 shows 100, page 2 shows 200, page 3 shows 250 and disables loading.
     */
    private void updateList(int pageNO, List<Order> orderList, int mode) {
        if (mode == 1) {
            orderAdapter.setOrders(orderList);

            if (pageNo * 100 < orderList.size()) {

                orderAdapter.itemCount = pageNo * 100;
                orderListView.setPullLoadEnable(true);

            } else {
                orderAdapter.itemCount = orderList.size();
                orderListView.setPullLoadEnable(false);
            }

        } else {
            if (pageNo * 100 < orderList.size()) {

                orderAdapter.itemCount = pageNo * 100;
                orderListView.setPullLoadEnable(true);

            } else {
                orderAdapter.itemCount = orderList.size();
                orderListView.setPullLoadEnable(false);
            }
        }

        // Redraws only when the current page begins inside the list, for example 200 < 250 on page
        // 3.
        if ((pageNo - 1) * 100 < orderList.size()) {
            orderAdapter.notifyDataSetChanged();

        }

    }

    private void initViews() {
        // The spinner shows at once only while the application's order data state is 1; the load
        // task shows it again when it starts.
        if (XunXinBizApplication.orderDataState == 1) {
            swipeRefreshLayout.setRefreshing(true);
        }
        loadingLayout.setVisibility(View.VISIBLE);

        // Starts a sync and, without waiting for it, a local read, so existing rows can show while
        // the sync runs.
        XunXinBizApplication.getInstance().postSyncCommand(1);

        new OrderLoadTask().execute(0);
        orderAdapter.setLoadingView(loadingLayout);
        orderListView.setAdapter(orderAdapter);
        orderListView.setXListViewListener(this);
        orderListView.setFocusable(false);
    }

    private void initData() {

        this.loadingLayout = getLoadingLayout();
        orderList = new ArrayList<Order>();
        orderManager = OrderDao.getInstance();
        orderAdapter = new OrderListAdapter(this, handler);
        orderAdapter.enableFragmentNotify();
        orderListView = (XListView) findViewById(R.id.orderlist_one);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        swipeRefreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(AllOrderActivity.this);
        noDataLayout = (LinearLayout) findViewById(R.id.nodata_ly);
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
        // Registered here and unregistered in onDestroy; a second registration without
        // unregistering would leave the first registration in place.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onLoadMore() {
        // Grows the visible range first; the queued message 2 then widens the adapter on the next
        // handler pass.
        pageNo++;

        Message message = handler.obtainMessage(2);
        handler.sendMessage(message);
        stopLoadStatus();

    }

    public void sortOrders(List<Order> orders) {
        Collections.sort(orders, new OrderComparator());

    }

    /**
     * 订单排序：先按置顶标志降序，再按四个时间中的最大值降序
     */
    public class OrderComparator implements Comparator<Order> {

        @Override
        public int compare(Order o1, Order o2) {
            int top1 = o1.top;
            int top2 = o2.top;

            if (top1 > top2) {
                return -1;
            } else if (top1 == top2) {
                int timeCreate1 = o1.createTime;
                int timeCreate2 = o2.createTime;

                int timeS1 = o1.acceptTime;
                int timeS2 = o2.acceptTime;

                int timeC1 = o1.closeTime;
                int timeC2 = o2.closeTime;

                int timeD1 = o1.deliveryTime;
                int timeD2 = o2.deliveryTime;

                int max1 = (timeCreate1 > timeC1 ? timeCreate1 : timeC1);
                max1 = (max1 > timeD1 ? max1 : timeD1);
                max1 = (max1 > timeS1 ? max1 : timeS1);
                int max2 = (timeCreate2 > timeC2 ? timeCreate2 : timeC2);
                max2 = (max2 > timeD2 ? max2 : timeD2);
                max2 = (max2 > timeS2 ? max2 : timeS2);

                // Worked example: o1's latest is 300 and o2's is 200, so 200 - 300 = -100 and o1
                // comes first.
                return max2 - max1;

            } else if (top1 < top2) {
                return 1;
            } else {
                return 0;
            }

        }
    }

    public void stopLoadStatus() {
        orderListView.stopRefresh();
        orderListView.stopLoadMore();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = dateFormat.format(curDate);
        orderListView.setRefreshTime(str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.closeorder_activity);

        TitleBar2 titleBar = getTitleBar();
        Intent intent = getIntent();
        shopId = String.valueOf(intent.getIntExtra("mid", -1));
        shopName = intent.getStringExtra("mname");
        titleBar.setTitle(shopName + "的订单", Color.rgb(255, 255, 255));

        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllOrderActivity.this.finish();
            }
        });

        initData();

        initViews();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();

    }

    /**
     * Serves both the XListView and the SwipeRefreshLayout callbacks. It only requests a sync; a
     * reload of the list starts from the broadcasts handled by the receiver.
     */
    @Override
    public void onRefresh() {

        XunXinBizApplication.postSyncCommand(1);

        stopLoadStatus();

    }

    public class OrderLoadTask extends AsyncTask<Integer, Integer, List<Order>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示正在刷新
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<Order> doInBackground(Integer... params) {
            // Runs off the main thread and returns the new query result; the orderList field is
            // replaced on the main thread when the list is updated.
            List<Order> orders = orderManager.listOrdersWithFigures(-1, shopId);
            // Only sets the cache key; the result is still returned to onPostExecute for display.
            orderCacheKey = "xxorder";

            if (orders != null && orders.size() > 0) {
                sortOrders(orders);

            }
            return orders;
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            super.onPostExecute(result);
            NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // With a network, an empty result keeps the loading layout up while the order data
            // state is below 2 and shows the empty view only at state 2. The spinner stops at
            // state 2 or once rows are shown.
            if (info != null && info.isAvailable()) {
                if (XunXinBizApplication.orderDataState == 2) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (result == null || result.size() == 0) {
                    if (XunXinBizApplication.orderDataState < 2) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);

                    } else if (XunXinBizApplication.orderDataState == 2) {
                        loadingLayout.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);

                    }
                } else {

                    if (result != null && result.size() > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.GONE);
                        pageNo = 1;
                        // Replaced only on a non-empty result, so an empty read leaves the
                        // previous orders in place for paging.
                        orderList = result;
                        updateList(pageNo, result, 1);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }
            } else {

                // Offline, the spinner always stops and an empty result shows the empty view at
                // once, whatever the data state.
                swipeRefreshLayout.setRefreshing(false);
                if (result == null || result.size() == 0) {
                    loadingLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    if (result != null && result.size() > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.GONE);
                        pageNo = 1;
                        orderList = result;
                        updateList(pageNo, result, 1);
                    }
                }

            }

        }

    }

}
