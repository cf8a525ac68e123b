/*
 * Shows the store's goods that are on sale in a pull-to-refresh list and keeps that list in step
 * with downloads and edits made elsewhere. SalesLoadTask reads the goods from GoodsDao off the
 * main thread, sorts them with SalesComparator and hands the result to SalesListAdapter. For an
 * empty result, the application-wide refreshGoodsFlag decides whether the empty text or the
 * waiting view is shown. salesReceiver starts reloads when sales-download and refresh broadcasts
 * arrive, coordinating through static flags on XunXinBizApplication and GoodsFragment.
 * resultHandler takes result messages, updates the list and broadcasts the change to other roles
 * and screens.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.broadcast.SalesBroadcaster;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.net.result.HttpResult;

import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.SalesListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 商品的销售管理的界面
 */
public class GoodsSalesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated once and reused when the view is recreated; onDestroyView detaches it from its old
     * parent so onCreateView can return it again.
     */
    private View rootView;// 缓存Fragment view
    private ListView salesListView;
    private SalesBroadcaster dataManager;// 加载数据的管理对象
    private SalesListAdapter salesAdapter; // ListView的适配对象
    /**
     * Replaced by the list each SalesLoadTask produces; item clicks read positions from it, so it
     * is assigned together with the adapter's items.
     */
    private List<Goods2> salesList = null; // ListView的数据集合
    private View waitingView;
    private TextView emptyView;
    /**
     * True until the first onResume, so the automatic load runs only once per fragment instance;
     * later reloads come from broadcasts.
     */
    private boolean loaded = true;//界面加载标识


    /**
     * Runs on the main thread and expects every message to carry an HttpResult under the key
     * "result". In both handled cases, MainFrame's contentLayout is hidden whether the call
     * succeeded or failed.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            switch (msg.what) {
                case 100:
                    if (result.isSuccess()) {
                        // Success empties the list and resets the adapter's count, then notifies
                        // all store roles and posts sync command 12; an exception from that notify
                        // step is only printed and does not stop the wordspace broadcast below.
                        salesList.clear();
                        salesAdapter.count = 0;
                        salesAdapter.notifyDataSetChanged();
                        MainFrame.getInstance().contentLayout.setVisibility(View.GONE);
                        //全员广播，传递全部角色
                        try {
                            XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
                                    BroadcastBean.RoleType.all, 109, "促销");
                            XunXinBizApplication.postSyncCommand(12);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
                        // getActivity() is checked because the result can arrive after the
                        // fragment is detached.
                        if (getActivity() != null) getActivity().sendBroadcast(intent);

                    } else {
                        MainFrame.getInstance().contentLayout.setVisibility(View.GONE);
                        if (getActivity() != null) Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 102: // 销售状态删除成功

                    if (result.isSuccess()) {
                        // selectedPosition is -1 when no row is chosen, in which case nothing is
                        // removed. count is lowered only when it would exceed the remaining items:
                        // with 5 items and count 5, removing one leaves 4 <= 5, so count becomes
                        // 4.
                        if (salesAdapter.selectedPosition != -1) {
                            salesAdapter.getItems().remove(salesAdapter.selectedPosition);
                            if (salesAdapter.getItems().size() <= salesAdapter.count)
                                salesAdapter.count--;

                        }

                        if (salesAdapter.getItems().size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        MainFrame.getInstance().contentLayout.setVisibility(View.GONE);
                        salesAdapter.notifyDataSetChanged();
                        //发送刷新商品广播
                        Intent refreshGoodsIntent = new Intent();
                        refreshGoodsIntent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
                        if (getActivity() != null) getActivity().sendBroadcast(refreshGoodsIntent);

                        //全员广播，传递全部角色
                        try {
                            XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
                                    BroadcastBean.RoleType.all, 109, "促销");
                            XunXinBizApplication.postSyncCommand(12);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        MainFrame.getInstance().contentLayout.setVisibility(View.GONE);
                        if (getActivity() != null) Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };
    private SwipeRefreshLayout refreshLayout;
    /**
     * Orders goods with state > 0 ahead of the rest, and within each group by goodsEditTime from
     * newest to oldest. Example: states 1 and 0 give -1, so the state-1 item comes first; for two
     * state-1 items with edit times 50 and 80, compare(50-item, 80-item) returns 80 - 50 = 30 > 0,
     * so the 80 item comes first.
     */
    public class SalesComparator implements Comparator<Goods2> {
        // 排序
        @Override
        public int compare(Goods2 obj1, Goods2 obj2) {

            if (obj1.state > 0 && obj2.state > 0) {
                return obj2.goodsEditTime - obj1.goodsEditTime;
            } else if (obj1.state <= 0 && obj2.state > 0) {
                return 1;
            } else if (obj1.state > 0 && obj2.state <= 0) {
                return -1;
            } else if (obj1.state <= 0 && obj2.state <= 0) {
                return obj2.goodsEditTime - obj1.goodsEditTime;
            } else {
                return 0;
            }
        }
    }

    /**
     * 通过数据管理对象加载数据
     */
    private void loadSales() {
        // Each call starts a new task, and every task that finishes replaces the displayed list
        // with its own result.
        SalesLoadTask task = new SalesLoadTask();
        task.execute(0);
    }

    private void bindItemClick() {
        salesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override//listView-item点击
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The Goods2 at the clicked position is passed whole as the "goodsBean" extra; the
                // cast requires it to be Serializable.
                intent.putExtra("goodsBean", (Serializable) salesList.get(position));
                intent.setClass(getActivity(), GoodsDetailActivity.class);
                GoodsSalesFragment.this.getActivity().startActivity(intent);

            }


        });
    }

    private void initViews() {

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setFocusable(false);
        refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);

        // If a sales download has already begun (the DownSalesDatastart broadcast sets this flag),
        // the spinner starts now; only SalesLoadTask.onPostExecute turns it off.
        if (XunXinBizApplication.salesDataStartState == 1) {
            refreshLayout.setRefreshing(true);
        }

        dataManager = SalesBroadcaster.getInstance();
        dataManager.setContext(getActivity());
        salesList = new ArrayList<Goods2>();

        // The uploader receives resultHandler and is not stored in a field here.
        new SalesUploader(getActivity(), resultHandler);
        salesListView = (ListView) rootView.findViewById(R.id.sales_list);
        RelativeLayout scanSalesLayout = (RelativeLayout) rootView.findViewById(R.id.scansales_ry);
        RelativeLayout pastSalesLayout = (RelativeLayout) rootView.findViewById(R.id.pastsales_ry);
        RelativeLayout allSalesLayout = (RelativeLayout) rootView.findViewById(R.id.allsales_ry);
        emptyView = (TextView) rootView.findViewById(R.id.no_content);
        waitingView = rootView.findViewById(R.id.xunxin_waiting);
        // Code 102 matches the delete-result case in resultHandler.
        salesAdapter = new SalesListAdapter(getActivity(), resultHandler, 102);
        salesListView.setAdapter(salesAdapter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesDatastart");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsfailtwo");
        // Registered on the activity here and unregistered in onDestroy; initViews runs only while
        // rootView is null, so registration happens once per instance.
        getActivity().registerReceiver(salesReceiver, intentFilter);
    }

    /**
     * A finished sales download and a goods refresh request form a two-part handshake through
     * XunXinBizApplication.salesDataState and GoodsFragment.refreshPending. Whichever arrives
     * second starts a load with refreshGoodsFlag set to 1, so an empty result then shows the empty
     * text instead of the waiting view. An editor-success broadcast reloads without touching the
     * flags, and refreshGoodsfailtwo sets both flags and loads at once.
     */
    private BroadcastReceiver salesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData")) {

                XunXinBizApplication.salesDataState = 1;
                if (GoodsFragment.refreshPending) {
                    XunXinBizApplication.refreshGoodsFlag = 1;
                    SalesLoadTask task = new SalesLoadTask();
                    task.execute(0);
                }

            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success")) {

                SalesLoadTask task = new SalesLoadTask();
                task.execute(0);

            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
                GoodsFragment.refreshPending = true;
                if (XunXinBizApplication.salesDataState == 1) {
                    XunXinBizApplication.refreshGoodsFlag = 1;
                    SalesLoadTask task = new SalesLoadTask();
                    task.execute(0);
                }
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesDatastart")) {
                // Only recorded here; initViews reads it to decide whether to show the spinner on
                // creation.
                XunXinBizApplication.salesDataStartState = 1;

            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsfailtwo")) {
                GoodsFragment.refreshPending = true;
                XunXinBizApplication.refreshGoodsFlag = 1;
                SalesLoadTask task = new SalesLoadTask();
                task.execute(0);

            }

        }
    };

    public class SalesLoadTask extends AsyncTask<Integer, Integer, List<Goods2>> {

        @Override
        protected List<Goods2> doInBackground(Integer... b) {
            // Loads into a local list; onPostExecute assigns it to salesList together with the
            // adapter, so item clicks read the displayed list.
            List<Goods2> list = GoodsDao.getInstance().getOnSaleGoodsSafely();
            sortSales(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<Goods2> list) {
            super.onPostExecute(list);
            // The task may finish after the fragment is detached, when its views are no longer
            // shown.
            if (!isAdded()) return;
            refreshLayout.setRefreshing(false);
            // For an empty list, refreshGoodsFlag chooses the display: 1 (set by the receiver's
            // handshake paths) shows the empty text, while 0 keeps the waiting view.
            if ((list.size() == 0 && list != null) && XunXinBizApplication.refreshGoodsFlag == 1) {
                salesList = list;
                salesAdapter.setItems(list);
                salesAdapter.notifyDataSetChanged();
                waitingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else if ((list.size() == 0 && list != null) && XunXinBizApplication.refreshGoodsFlag == 0) {
                salesList = list;
                salesAdapter.setItems(list);
                salesAdapter.notifyDataSetChanged();
                waitingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else if (list != null && list.size() > 0) {
                waitingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                salesList = list;
                salesAdapter.setItems(list);
                // count follows the number of items shown; the delete case in resultHandler lowers
                // it as rows are removed.
                salesAdapter.count = list.size();
                salesAdapter.notifyDataSetChanged();
            }
        }
    }
    // 销售管理按状态排序
    public void sortSales(List<Goods2> list) {
        Collections.sort(list, new SalesComparator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            // Inflated with a null parent so the cached view is not tied to the first container;
            // initViews and bindItemClick run only on this first inflation.
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.goodssales_layout_fragment, null);
            initViews();
            bindItemClick();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call made in initViews.
        getActivity().unregisterReceiver(salesReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // Detaching lets the same rootView be added to a new container the next time
            // onCreateView returns it.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    /**
     * A pull gesture starts no load here; the spinner it shows is cleared only when some
     * SalesLoadTask finishes.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loaded){
            loaded=false;
            loadSales();
        }
    }


}
