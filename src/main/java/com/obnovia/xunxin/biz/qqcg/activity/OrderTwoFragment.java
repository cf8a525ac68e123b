/*
 * Shows a paged list of orders, ten per page, with swipe-to-refresh and load-more. LoadOrdersTask
 * fetches the page captured at its creation off the main thread. It then replaces or extends the
 * orders list shared with the adapter and moves the static pageIndex to the next page.
 * Pull-to-refresh asks the application to sync, and broadcasts for sync start and end,
 * confirmation, delivery and a processed-tab event reset paging and reload. The adapter, built
 * with this fragment, posts handler messages to clear its selection and receives text returned
 * through onActivityResult.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

@SuppressLint("ResourceAsColor")
public class OrderTwoFragment extends Fragment implements XListView.XListViewListener,
        SwipeRefreshLayout.OnRefreshListener {

    public XListView listView;
    public OrderListAdapter adapter;

    private View rootView;
    public List<Order> orders=null;
    /**
     * Static, so there is one counter for all instances of this class; it holds the next page to
     * request.
     */
    private static int pageIndex = 1;
	private OrderDao orderDao;
	private String orderVersion;
    /**
     * Messages come from OrderListAdapter. what 1 closes the open row panel and resets paging;
     * what 2 recomputes the visible row count against the current list.
     */
    private Handler handler = new Handler() {
        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            OrderListAdapter adapter=null;
            switch (msg.what) {
                case 1://重置选中项和页码
                    adapter = OrderTwoFragment.this.adapter;
                    if (adapter.selectedPosition != -1) {
                        adapter.openPanel.setVisibility(View.GONE);
                    }
                    // -1 marks that no row is selected, which is why the panel is hidden only when
                    // the position differs from it.
                    adapter.selectedPosition = -1;
                    pageIndex = 1;
                    break;
                case 2://刷新列表
                    updateList(pageIndex, orders, 2);
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * orderList must not be null here. It caps visible rows at pageIndex*10: with pageIndex 2, 25
     * orders give 20 rows and load-more on, and 15 orders give 15 rows and load-more off. Only
     * updateType == 1 hands the list to the adapter.
     */
    private void updateList(int index, List<Order> orderList, int updateType) {

        if (updateType == 1) {
            adapter.setOrders(orderList);
            if ( pageIndex* 10 < orderList.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = orderList.size();
                listView.setPullLoadEnable(false);
            }
        }
        else{
            if (pageIndex * 10 < orderList.size()) {

                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = orderList.size();
                listView.setPullLoadEnable(false);
            }
        }
        // Redraws only when the current page starts inside the list: pageIndex 2 with 10 orders
        // gives 10 < 10, which is false, so there is no redraw.
        if ((pageIndex - 1) * 10 < orderList.size()) {
            adapter.notifyDataSetChanged();
        }

    }
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadingLayout;
    public static LinearLayout noDataLayout;
    /**
     * pageIndex is reset before the task is built, so the task captures page 1 and replaces the
     * list under the new query conditions.
     */
    public void setConfigBundle(ConfigBundle bundle) {
        pageIndex = 1;
        configBundle = bundle;
        new LoadOrdersTask().execute(0);
    }
    /**
     * Shows the waiting layout and starts loading page 1, then connects the adapter and listener.
     * The task's results arrive later on the main thread, after this method has set the adapter,
     * which holds the same orders list the task fills.
     */
    private void loadData() {
        if (XunXinBizApplication.orderDataState==1){
            refreshLayout.setRefreshing(true);//同步订单中时开启加载动画
        }

        loadingLayout.setVisibility(View.VISIBLE);
        //默认加载数据库已有的数据
        new LoadOrdersTask().execute(0);

        adapter.setLoadingView(loadingLayout);
        adapter.setOrders(orders);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);

    }

    private ConfigBundle configBundle = new ConfigBundle();//订单查询条件
    /**
     * A new instance is created for each load; the Integer argument to execute is never read.
     */
    public class LoadOrdersTask extends AsyncTask<Integer, Integer, List<Order>> {
        // The page this run loads, taken when the task is created.
        private final int page = pageIndex;

        @Override
        protected List<Order> doInBackground(Integer... params) {
            // Loads the page taken when the task was created, 10 rows per page.
            List<Order> result=orderDao.listOrdersPaged(1, page, 10,
                    configBundle);
            orderVersion = VersionDao.getInstance().findVersion("xxorder");
            return result;
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            super.onPostExecute(result);
            // This runs before the stale-page check below, so the spinner stops even for a dropped
            // result, unless a sync is running (state 1).
            if (XunXinBizApplication.orderDataState != 1) {
                refreshLayout.setRefreshing(false);
            }
            // Page 1 replaces the list; later pages append to it. A later page other than the
            // current one is dropped.
            if (page == 1) {
                orders.clear();
            } else if (page != pageIndex) {
                return;
            }
            orders.addAll(result);
            adapter.notifyDataSetChanged();
            // After page 1 loads pageIndex is 2, so the next onLoadMore requests page 2.
            pageIndex = page + 1;
            if (result.size()>0||XunXinBizApplication.orderDataState==2//当前已处理的订单大于0条时   或者同步订单动画结束后
                ||XunXinBizApplication.untreatedTabCount+XunXinBizApplication.processedTabCount+XunXinBizApplication.historyTabCount>0){//或者有一条 新单
                loadingLayout.setVisibility(View.GONE);
            }
            if (result.size()==0||result==null){
                //没有数据时 不显示加载更多
                listView.setPullLoadEnable(false);
                // The empty view appears only for an empty list, once the waiting layout is gone,
                // so it never overlaps the spinner.
                if (orders.isEmpty() && loadingLayout.getVisibility()!=View.VISIBLE){
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Turns the spinner on for every load, including load-more; onPostExecute turns it off
         * unless a sync is running.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);

        }

    }

	/**
	 * Runs once per instance from onCreateView; the receiver registered here is unregistered in
	 * onDestroy.
	 */
	private void initViews() {
		orderDao=OrderDao.getInstance();
        orders=new ArrayList<Order>();
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.id_swipe_ly);
        // 设置下拉刷新的按钮的颜色
        refreshLayout.setColorScheme(R.color.orange, R.color.red,
                R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);
        // The adapter also receives this fragment, and onActivityResult below writes into its
        // inputText.
        adapter = new OrderListAdapter(this, getActivity(), handler);
        listView = (XListView) rootView.findViewById(R.id.orderlist_one);
        loadingLayout = (LinearLayout) rootView
                .findViewById(R.id.xunxin_waiting);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onLoadMore() {
        // There is no page cap: each pull starts the next page load, and an empty page turns
        // load-more off in onPostExecute.
        new LoadOrdersTask().execute(0);
        // Stops the header and footer animations at once instead of when the task finishes.
        resetListView();
    }

    @SuppressLint("SimpleDateFormat")
    public void resetListView() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // Timestamp of this call, formatted as two-digit year, month and day followed by the time.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        // 设置上次刷新的时间。
        listView.setRefreshTime(format.format(date));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, copies the "result" string extra into the adapter's input field; other
        // result codes leave the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            adapter.inputText.setText(result);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated and initialised once per instance. Later calls reuse rootView and detach it
        // from any previous parent so it can be attached again.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.orderone_fragment_layout, null);
            initViews();
            loadData();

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
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // androidx already takes the view out of its container before onDestroyView.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

    }



    /**
     * With a network and no sync running, posts sync command 1, and the spinner then waits for
     * DownOrderData. With no network, shows a short toast and stops the spinner. In both cases the
     * list's header and footer animations end.
     */
    @Override
    public void onRefresh() {
        // 获取手机的网络信息
        @SuppressWarnings("static-access")
        NetworkInfo info = ((ConnectivityManager) getActivity()
                .getSystemService(getActivity().CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (null != info && info.isAvailable()) {
            //当前未在同步订单时
            if (XunXinBizApplication.orderDataState!=1){
                XunXinBizApplication.postSyncCommand(1);//刷新订单状态为开始更新
            }

        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
        }
        resetListView();
    }

    /**
     * Every reload branch sets pageIndex to 1 first, so the new task captures page 1 and clears
     * the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //订单更新完成时刷新界面
            String cmd = intent.getAction();
            if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                // The next task's onPreExecute turns the spinner on again until its page arrives.
                refreshLayout.setRefreshing(false);
                loadingLayout.setVisibility(View.GONE);
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }else if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success")
                ||cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success")) {
                // A confirm or delivery hides the selected row's panel before reloading; unlike
                // handler message 1, this leaves selectedPosition itself unchanged.
                if (adapter.selectedPosition != -1) {
                    adapter.openPanel.setVisibility(View.GONE);
                }
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            } else if(cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
                // A sync started elsewhere shows the spinner in this list too.
                refreshLayout.setRefreshing(true);
            }else if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment")) {
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }


        }
    };
    @Override
    public void onResume() {
        super.onResume();
        //在订单页面 设置 当前订单为已读（当未读单时）

        Intent refresh = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        // Each resume broadcasts the read notice tagged with newjid "system_order1".
        refresh.putExtra("newjid", "system_order1");
        getActivity().sendBroadcast(refresh);
    }
}
