/*
 * Shows a paged list of orders read through OrderDao, ten rows per page, inside a swipe-to-refresh
 * layout. LoadOrdersTask reads one page off the main thread. On return it replaces the shared
 * orders list for page 1 or extends it for later pages, then advances the static pageIndex.
 * Pull-to-refresh asks the application to start a sync, and broadcasts about sync start, sync end
 * and order changes reset pageIndex to 1 and reload. The adapter posts messages to the handler to
 * clear its selection or recompute the visible rows. initViews must run before loadData, and
 * pageIndex must be set before a task is created because the task copies it.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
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
public class OrderOneFragment extends Fragment implements XListView.XListViewListener,
        SwipeRefreshLayout.OnRefreshListener {
    public XListView listView;
    public OrderListAdapter adapter;
    public List<Order> orders = null;

    /**
     * Static, so every instance of this class shares one page counter; it holds the next page to
     * load, not the last one loaded.
     */
    private static int pageIndex = 1;
    private OrderDao orderDao;
    private String orderVersion;
    public static LinearLayout noDataLayout;
    private View rootView;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Receives messages from OrderListAdapter, which gets this handler in initViews. what 1
     * collapses the open panel of the selected row and resets paging; what 2 recomputes the
     * visible rows against the current list without replacing it.
     */
    private Handler handler = new Handler() {
        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            OrderListAdapter adapter=null;
            switch (msg.what) {
                case 1:// 重置选中项和页码
                    adapter = OrderOneFragment.this.adapter;

                    // selectedPosition -1 means no row is open, so openPanel is hidden only when a
                    // selection exists.
                    if (adapter.selectedPosition != -1) {
                        adapter.openPanel.setVisibility(View.GONE);
                    }
                    adapter.selectedPosition = -1;
                    pageIndex = 1;
                    break;
                case 2:// 刷新列表
                    updateList(pageIndex, orders, 2);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Caps the visible rows at pageIndex*10. With pageIndex 2, 25 orders give itemCount 20 and
     * keep load-more on, while 15 orders give 15 and turn it off. A null list keeps load-more on.
     * Only updateType == 1 hands the list to the adapter.
     */
    private void updateList(int index, List<Order> orderList, int updateType) {
        if (updateType == 1) {
            adapter.setOrders(orderList);
            if (orderList == null || pageIndex * 10 < orderList.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = orderList.size();
                listView.setPullLoadEnable(false);
            }
        } else {
            if (orderList == null || pageIndex * 10 < orderList.size()) {
                adapter.itemCount = pageIndex * 10;
                listView.setPullLoadEnable(true);
            } else {
                adapter.itemCount = orderList.size();
                listView.setPullLoadEnable(false);
            }
        }
        // Skips the redraw when the current page starts past the end of the list: with pageIndex 3
        // and 15 orders, (3-1)*10 = 20 is not below 15.
        if (orderList != null && (pageIndex - 1) * 10 < orderList.size()) {
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Resets paging before creating the task, so the task captures page 1 and the reload replaces
     * the list under the new query conditions.
     */
    public void setConfigBundle(ConfigBundle bundle) {
        pageIndex = 1;
        configBundle = bundle;
        new LoadOrdersTask().execute(0);
    }
    /**
     * Shows the waiting layout and starts the first page load, then wires the adapter to the list.
     * execute() runs onPreExecute at once but delivers onPostExecute later on the main thread, so
     * the adapter and listener are set before the first results arrive.
     */
    private void loadData() {
        if (XunXinBizApplication.orderDataState==1){
            refreshLayout.setRefreshing(true);//同步订单中时开启加载动画
        }
        loadingLayout.setVisibility(View.VISIBLE);
        //默认加载数据库已有的数据
        new LoadOrdersTask().execute(0);

        adapter.setLoadingView(loadingLayout);
        // The adapter holds the same list object that LoadOrdersTask clears and appends to, so
        // notifyDataSetChanged is enough to show new rows.
        adapter.setOrders(orders);

        listView.setAdapter(adapter);
        listView.setXListViewListener(this);

    }
    private ConfigBundle configBundle = new ConfigBundle();//订单查询条件

    /**
     * Each instance runs once, so callers create a new one for every load; the Integer passed to
     * execute is never read.
     */
    public class LoadOrdersTask extends AsyncTask<Integer, Integer, List<Order>> {
        // The page this run loads, taken when the task is created.
        private final int page = pageIndex;

        @Override
        protected List<Order> doInBackground(Integer... params) {
            // Asks for 10 rows of the captured page under the current configBundle conditions.
            List<Order> result = orderDao.listOrdersByDelivery(2, page, 10,
                    configBundle);
            orderVersion = VersionDao.getInstance().findVersion("xxorder");
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            super.onPostExecute(result);
            // A later page other than the current one is dropped; page 1 always replaces the
            // list.
            if (page != 1 && page != pageIndex) {
                return;
            }
            // While a sync is running (state 1) the spinner stays on; the DownOrderData broadcast
            // ends it.
            if (XunXinBizApplication.orderDataState != 1) {
                refreshLayout.setRefreshing(false);
            }
            if (page == 1) {
                orders.clear();
            }
            orders.addAll(result);
            adapter.notifyDataSetChanged();
            // After page 1 arrives pageIndex becomes 2, so the next onLoadMore asks for page 2.
            pageIndex = page + 1;
            if (result.size()>0||XunXinBizApplication.orderDataState==2||XunXinBizApplication.untreatedTabCount+XunXinBizApplication.processedTabCount+XunXinBizApplication.historyTabCount>0){
                //当前已下发的订单为大于0条时   或者同步订单动画结束后  或者有一条 新的未处理订单时
                loadingLayout.setVisibility(View.GONE);
            }
            if (result.size()==0||result==null){
                //没有数据时 不显示加载更多
                listView.setPullLoadEnable(false);
                // If the waiting layout is still shown, for example after an empty result while a
                // sync runs and all tab counts are zero, the empty view stays hidden.
                if (orders.isEmpty() && loadingLayout.getVisibility()!=View.VISIBLE){
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Registers refreshReceiver with the activity, and onDestroy unregisters it. onCreateView
     * calls this only while rootView is null, so registration happens once per instance.
     */
    private void initViews() {
        orders = new ArrayList<Order>();
        orderDao=OrderDao.getInstance();

        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.id_swipe_ly);
        // 设置下拉刷新的按钮的颜色
        refreshLayout.setColorScheme(R.color.orange, R.color.red,
                R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);

        adapter = new OrderListAdapter(getActivity(), handler);
        listView = (XListView) rootView.findViewById(R.id.orderlist_one);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
        intentFilter
                .addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onLoadMore() {
        // Caps loading at ten pages: once page 10 arrives pageIndex is 11, and further pulls only
        // stop the footer animation.
        if (pageIndex <=10) {
            new LoadOrdersTask().execute(0);
        }
        // Stops the header and footer animations at once, without waiting for the task to finish.
        resetListView();
    }

    @SuppressLint("SimpleDateFormat")
    public void resetListView() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // The refresh time is the moment of this call, shown as two-digit year, month and day
        // followed by the time.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        // 设置最后刷新的时间
        listView.setRefreshTime(format.format(date));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and set up once and then kept across view recreation. Removing it
        // from any old parent lets the same view be returned again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.orderone_fragment_layout,
                    container, false);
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
     * With a network, asks the application to start a sync unless one is already running (state
     * 1). The spinner then stays on until the DownOrderData broadcast. Without a network, it shows
     * a toast and stops the spinner.
     */
    @Override
    public void onRefresh() {
        // 获取手机的网络信息
        NetworkInfo info = ((ConnectivityManager) getActivity()
                .getSystemService(getActivity().CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (null != info && info.isAvailable()) {
            //当前未在同步订单时
            if (XunXinBizApplication.orderDataState!=1){
                XunXinBizApplication.postSyncCommand(1);//刷新订单状态为开始更新
            }
        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        }
        resetListView();
    }
    /**
     * Each reload branch sets pageIndex to 1 before creating the task, so the task captures page 1
     * and replaces the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //订单更新完成时刷新界面
            String cmd = intent.getAction();
            if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                // onPreExecute of the task started below turns the spinner back on until its
                // results arrive.
                refreshLayout.setRefreshing(false);
                loadingLayout.setVisibility(View.GONE);
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            }else if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success")) {
                pageIndex = 1;
                new LoadOrdersTask().execute(0);
            } else if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
                // A sync started elsewhere shows the spinner in this list too.
                refreshLayout.setRefreshing(true);
            }else if (cmd.equals("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment")) {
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
        refresh.putExtra("newjid", "system_order2");
        getActivity().sendBroadcast(refresh);
    }
}
