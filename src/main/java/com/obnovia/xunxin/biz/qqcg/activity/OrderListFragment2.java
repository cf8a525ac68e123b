/*
 * Shows a paged list of orders and keeps it in step with order-sync broadcasts. The view is built
 * once per instance; initViews creates the orders list that the adapter shares, and LoadOrdersTask
 * reads one 10-order page from OrderDao in the background with the current filter, then clears or
 * extends that list. The static pageIndex holds the next page to fetch: the receiver and setFilter
 * reset it to 1, and each finished load moves it past the page just read. Pull-to-refresh only
 * asks the application for a sync, while RefreshHandler takes messages from the adapter to close
 * an open row panel or recompute how many rows show.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model2.Order;
import app.model2.ConfigBundle;
import app.db.dao.VersionDao;
import app.db.dao.OrderDao;

import com.obnovia.lib.xxbiz.service.RecordSender;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.OrderListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, XListView.XListViewListener {
    /**
     * Static, so every instance of this fragment shares one page counter; RefreshHandler reads it
     * directly, and once page n has loaded it holds n + 1.
     */
    private static int pageIndex = 1;
    private SwipeRefreshLayout refreshLayout;

    private String orderVersion;
    private OrderDao repository;
    /**
     * Public and static, so it refers to the no-data view of whichever instance last ran
     * initViews.
     */
    public static LinearLayout noDataLayout;
    private LinearLayout waitingText;
    private OrderListAdapter adapter;
    private XListView listView;
    private View rootView;
    private List<Order> orders = null;
    RefreshHandler handler = new RefreshHandler(this);
    private ConfigBundle filter = new ConfigBundle();

    /**
     * Limits the rows the adapter shows to pageIndex pages of 10 and enables pull-to-load only
     * while data holds more than that; type 1 first hands data to the adapter, type 2 reuses the
     * list it already has. Example with 25 orders: pageIndex 2 gives 20 < 25, so itemCount is 20
     * and loading stays on; pageIndex 3 gives 30 >= 25, so itemCount is 25 and loading is off.
     */
    private void updateList(int pageIndex, List<Order> data, int type) {
        if (type== 1) {
            adapter.setOrders(data, listView);
            if (pageIndex * 10 < data.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = data.size();
                listView.setPullLoadEnable(false);
            }

        } else {
            if (pageIndex * 10 < data.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = data.size();
                listView.setPullLoadEnable(false);
            }
        }

        // Notifies only when the page starts inside the data; with 25 orders, pageIndex 4 starts
        // at 30, so no notify is sent.
        if ((pageIndex - 1) * 10 < data.size()) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * DownOrderData ends a sync: it stops the spinner, hides the waiting view and reloads from
     * page 1. DownOrderDatastart only shows the spinner, and the other two actions reload page 1
     * without touching either view.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                refreshLayout.setRefreshing(false);
                waitingText.setVisibility(View.GONE);
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            } else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")){
                refreshLayout.setRefreshing(true);
            } else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success")){
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment")){
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }
        }
    };

    /**
     * Keeps only a weak reference, so a queued message does not hold the fragment in memory; once
     * the fragment has been collected, messages are ignored.
     */
    static class RefreshHandler extends Handler {

        WeakReference<OrderListFragment2> activityRef;

        RefreshHandler(OrderListFragment2 activity) {
            activityRef = new WeakReference<OrderListFragment2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderListFragment2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Hides the panel of the selected row, if there is one, and then clears the
                // selection.
                case 1:
                    if (activity.adapter.selectedPosition != -1) {
                        activity.adapter.openPanel.setVisibility(View.GONE);
                    }
                    activity.adapter.selectedPosition = -1;
                    break;
                case 2:
                    activity.updateList(pageIndex, activity.orders, 2);
                    break;
            }
        }
    }

    /**
     * Fetches the page pageIndex names when the task is created, 10 orders per page, with the
     * current filter on a background thread. It also reads the "xxorder" version into orderVersion.
     */
    public class LoadOrdersTask extends AsyncTask<Integer, Integer, List<Order>> {
        private final int page = pageIndex;

        @Override
        protected List<Order> doInBackground(Integer... arg0) {
            List<Order> data = repository.listOrdersByCreate(0, page, 10,filter);
            orderVersion = VersionDao.getInstance().findVersion("xxorder");
            return data;
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            super.onPostExecute(result);
            refreshLayout.setRefreshing(false);
            // Page 1 is a fresh load, so it replaces the list; later pages are appended, and one
            // that is no longer the current page is dropped. The adapter shares this same list
            // object.
            if(page == 1){
                orders.clear();
            } else if (page != pageIndex) {
                return;
            }
            orders.addAll(result);
            adapter.notifyDataSetChanged();
            // Moves paging past this page: after page 1 completes, pageIndex is 2, so the next
            // onLoadMore fetches page 2.
            pageIndex = page + 1;
            // The waiting view goes away once this page has orders, orderDataState is 2, or any of
            // the three tab counts is above zero.
            if(result.size()>0||XunXinBizApplication.orderDataState==2||XunXinBizApplication.untreatedTabCount+XunXinBizApplication.processedTabCount+XunXinBizApplication.historyTabCount>0){
                waitingText.setVisibility(View.GONE);
            }
            // An empty page ends paging. The no-data view appears only for an empty list, if the
            // waiting view is not still showing.
            if (result.size() == 0||result == null) {
                listView.setPullLoadEnable(false);
                if(orders.isEmpty() && waitingText.getVisibility()!=View.VISIBLE){
                    noDataLayout.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }


    }

    /**
     * The spinner shows only while orderDataState is 1; the waiting view shows until a result or a
     * DownOrderData broadcast hides it. The task may start before the adapter is attached, because
     * onPostExecute runs later on the main thread.
     */
    private void loadInitialData() {
        if(XunXinBizApplication.orderDataState == 1){
            refreshLayout.setRefreshing(true);
        }
        waitingText.setVisibility(View.VISIBLE);
        new LoadOrdersTask().execute(0);
        adapter.setLoadingView(waitingText);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setFocusable(false);
    }


    private void initViews() {
        // The adapter receives this same list object, so each clear and addAll in LoadOrdersTask
        // changes the rows it shows.
        this.orders = new ArrayList<Order>();
        List<Order> filteredOrders = new ArrayList<Order>();
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
        refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);
        repository = OrderDao.getInstance();
        adapter = new OrderListAdapter(getActivity(), handler);
        adapter.setOrders(this.orders);
        listView = (XListView) rootView.findViewById(R.id.orderlist_one);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        waitingText = (LinearLayout)rootView.findViewById(R.id.xunxin_waiting) ;
        new RecordSender(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment");
        // Registered on the host activity and removed only in onDestroy, so broadcasts keep
        // arriving while the view is torn down and recreated.
        getActivity().registerReceiver(orderReceiver, intentFilter);
    }
    /**
     * Loads the page that pageIndex points to; finishLoading runs right away rather than when the
     * task completes.
     */
    @Override
    public void onLoadMore() {
        new LoadOrdersTask().execute(0);
        finishLoading();
    }

    /**
     * Starts again from page 1; doInBackground reads the filter field when it runs, so the newest
     * filter set by then is the one used.
     */
    public void setFilter(final ConfigBundle filter) {
        pageIndex = 1;
        this.filter = filter;
        new LoadOrdersTask().execute(0);
    }
    /**
     * Stops both list indicators and stamps the current time in yy-MM-dd  HH:mm:ss form as the
     * last refresh time.
     */
    public void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        {
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            listView.setRefreshTime(format.format(date));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and loads; later calls reuse the same view and first detach
        // it from any old parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.orderone_fragment_layout, null);
            initViews();
            loadInitialData();

        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(orderReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // androidx already takes the view out of its container before onDestroyView.
            if (parent != null) parent.removeView(rootView);
        }
    }

    /**
     * With a network, it asks the application for sync command 1 unless orderDataState is already
     * 1; without one, it shows a "network unavailable" toast. The spinner is cleared at once
     * either way, since a finished sync reloads through the receiver.
     */
    @Override
    public void onRefresh() {
        NetworkInfo mNetworkInfo = ((ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            if(XunXinBizApplication.orderDataState!=1){
                XunXinBizApplication.postSyncCommand(1);
            }
        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
        }
        refreshLayout.setRefreshing(false);
        finishLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, it broadcasts order.read with newjid set to
        // system_order0.
        Intent i = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        i.putExtra("newjid", "system_order0");
        getActivity().sendBroadcast(i);
    }
}
