/*
 * Shows stored orders in a paged XListView with pull-to-refresh, loading each page from OrderDao
 * on a background thread through LoadOrdersTask. A receiver registered in initViews reloads page 1
 * when order data is downloaded or an order is confirmed, delivered or processed, and onRefresh
 * asks the application to post a sync command. The static pageIndex holds the next page to load.
 * It is shared by the receiver, the adapter's handler messages and each task: a task captures
 * pageIndex when it is created and writes page + 1 back when it finishes. updateOrderList derives
 * the adapter's itemCount and the pull-to-load flag from pageIndex.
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

import app.db.dao.OrderDao;
import app.db.dao.VersionDao;
import app.model2.ConfigBundle;
import app.model2.Order;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.OrderListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListFragment extends Fragment implements XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private OrderDao orderManager;
    public OrderListAdapter adapter;
    public List<Order> orders = null;
    public XListView listView;
    /**
     * Static, so every instance shares the view found by the most recent initViews call.
     */
    public static LinearLayout emptyView;
    private SwipeRefreshLayout refreshLayout;
    private String orderVersion;
    /**
     * Next page number to load, starting at 1; it is static, so all instances of this fragment
     * share it.
     */
    private static int pageIndex = 1;
    private LinearLayout loadingLayout;


    /**
     * The adapter receives this handler in initViews and posts to it. What 1 hides the open panel
     * of the selected row and resets paging to page 1; what 2 recomputes the visible item count
     * for the current page.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (adapter.selectedPosition != -1) {
                        adapter.openPanel.setVisibility(View.GONE);
                    }
                    adapter.selectedPosition = -1;
                    pageIndex = 1;
                    break;
                case 2:
                    updateOrderList(pageIndex, orders, 2);
                    break;
                default:
                    break;
            }
        }
    };
    private ConfigBundle queryParams = new ConfigBundle();

    /**
     * The download-finished, confirm, delivery and processed actions each reset pageIndex to 1 and
     * reload from the first page; the download-start action only turns on the refresh spinner.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                refreshLayout.setRefreshing(false);
                loadingLayout.setVisibility(View.GONE);
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success")
                    || action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success")) {
                if (adapter.selectedPosition != -1) {
                    adapter.openPanel.setVisibility(View.GONE);
                }
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            } else if (action
                    .equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
                refreshLayout.setRefreshing(true);
            } else if (action
                    .equals("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment")) {
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its first data load are created once per fragment instance. Later calls
        // reuse rootView, detaching it from its old parent first because a view can have only one
        // parent.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.orderone_fragment_layout, null);
            initViews();
            loadInitialData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Shows at most pageIndex * 10 rows. With pageIndex 2 and 25 orders, itemCount is 20 and
     * pull-to-load stays on; with 15 orders, itemCount is 15 and it turns off. Update type 1 also
     * passes the list to the adapter first, and the adapter is notified only while (pageIndex - 1)
     * * 10 is below the list size.
     */
    private void updateOrderList(int index, List<Order> newOrders, int updateType) {
        if (updateType == 1) {
            adapter.setOrders(newOrders);
            if (pageIndex * 10 < newOrders.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = newOrders.size();
                listView.setPullLoadEnable(false);
            }
        } else {
            if (pageIndex * 10 < newOrders.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = newOrders.size();
                listView.setPullLoadEnable(false);
            }
        }
        if ((pageIndex - 1) * 10 < newOrders.size()) {
                adapter.notifyDataSetChanged();
        }
    }

    private void loadInitialData() {
        if (XunXinBizApplication.orderDataState == 1) {
            refreshLayout.setRefreshing(true);
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // The task finishes later on the main thread, after the adapter below is attached; its
        // onPostExecute fills the orders field and then notifies the adapter.
        new LoadOrdersTask().execute(0);
        adapter.setLoadingView(loadingLayout);
        adapter.setOrders(orders);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
    }


    /**
     * Must run before loadInitialData, which uses the adapter, list, refresh view and loading view
     * set here.
     */
    private void initViews() {
        orderManager = OrderDao.getInstance();
        orders = new ArrayList<Order>();
        emptyView = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
        refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);
        // The adapter gets uiHandler so it can post the messages handled above.
        adapter = new OrderListAdapter(getActivity(), uiHandler, true);
        listView = (XListView) rootView.findViewById(R.id.orderlist_one);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
        // Registered on the activity and unregistered in onDestroy, so the receiver stays active
        // across onDestroyView while rootView is kept.
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onLoadMore() {
        new LoadOrdersTask().execute(0);
        finishRefresh();
    }

    public void setQueryParams(ConfigBundle params) {
        // Must be reset before the task is created, because the task reads pageIndex in its field
        // initializer; the new params then apply to the reloaded first page.
        pageIndex = 1;
        queryParams = params;
        new LoadOrdersTask().execute(0);
    }

    public void finishRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        listView.setRefreshTime(format.format(date));

    }


    /**
     * The query runs in doInBackground on a worker thread, and every change to the list or the
     * views happens in onPostExecute on the main thread.
     */
    public class LoadOrdersTask extends AsyncTask<Integer, Integer, List<Order>> {
        // Page this task loads, taken on the main thread when the task is created.
        private final int page = pageIndex;

        @Override
        protected List<Order> doInBackground(Integer... integers) {

            // Queries page page with 10 rows per page.
            List<Order> orders1 = orderManager.listOrdersSorted(1, page, 10, true, queryParams);
            orderVersion = VersionDao.getInstance().findVersion("xxorder");
            return orders1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPostExecute turns the spinner off again, whether or not it keeps the result.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<Order> ordersList) {
            super.onPostExecute(ordersList);
            refreshLayout.setRefreshing(false);
            // A later page that a newer load has made outdated is dropped; page 1 always
            // replaces the list.
            if (page != 1 && page != pageIndex) {
                return;
            }
            if (page == 1) {
                orders.clear();
            }
            // Results are appended to the list the adapter shows, so page 2 adds rows 11 to 20
            // after the first ten.
            orders.addAll(ordersList);
            adapter.notifyDataSetChanged();
            // Advancing from the task's own page, not from the current pageIndex, keeps the next
            // load-more request one page past what was just merged; for example, page 1 finishing
            // sets pageIndex to 2.
            pageIndex = page + 1;
            // The loading view is hidden once rows arrive, once orderDataState is 2, or once any
            // of the three tab counts is positive; otherwise it stays visible.
            if (ordersList.size() > 0 || XunXinBizApplication.orderDataState == 2 || XunXinBizApplication.untreatedTabCount + XunXinBizApplication.processedTabCount + XunXinBizApplication.historyTabCount > 0) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (ordersList.size() == 0 || ordersList == null) {
                // An empty page means no later page, so pull-to-load is switched off.
                listView.setPullLoadEnable(false);
                // The empty view appears only for an empty list, once the loading view is hidden.
                if (orders.isEmpty() && loadingLayout.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Puts the result extra from the launched activity into the adapter's inputText; other
        // result codes leave the text unchanged.
        if (resultCode == getActivity().RESULT_OK) {
            String address = intent.getStringExtra("result");
            adapter.inputText.setText(address);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initViews.
        getActivity().unregisterReceiver(refreshReceiver);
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

    @Override
    public void onRefresh() {
        // With no available network it shows a toast and stops the spinner; otherwise it posts
        // sync command 1 unless orderDataState is already 1. The list is not reloaded here, since
        // reloads come through the receiver's broadcasts.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (!(networkInfo != null && networkInfo.isAvailable())) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
        } else {
            if (XunXinBizApplication.orderDataState != 1) {
                XunXinBizApplication.postSyncCommand(1);
            }
        }
        finishRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume broadcasts the order.read action with newjid set to system_order1, so
        // receivers of that action learn each time this list comes back to the foreground.
        Intent resume = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        resume.putExtra("newjid","system_order1");
        getActivity().sendBroadcast(resume);
    }
}
