/*
 * Shows the store's active members in a list that reveals 300 rows per page, with pull-to-refresh
 * and pull-to-load-more. Members are read from MemberDao on a background DataLoadTask. Its
 * onPostExecute then shows the list, the empty view or a waiting state, based on network
 * availability and the sync and download flags held in XunXinBizApplication. refreshList turns the
 * shared static pageIndex into the adapter's displayCount, and onLoadMore grows it through the
 * Handler. Broadcasts about member downloads set those flags and start a new load.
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.dao.MemberDao;
import app.model2.Member;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.MemberBalanceAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BalanceMemberFragment extends Fragment implements XListView.XListViewListener,SwipeRefreshLayout.OnRefreshListener{

    private View rootView;

    private XListView listView;

    private MemberDao dataManager;
    private MemberBalanceAdapter adapter;
    private List<Member> dataList;
    /**
     * Number of 300-row pages now revealed; static, so every instance of this fragment shares it,
     * and each full load resets it to 1.
     */
    private static int pageIndex = 1;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadingView;

    private LinearLayout emptyView;

    /**
     * What 1 sorts dataList by registration date and rebuilds the list from page 1; what 2 only
     * widens the visible window over data the adapter already holds.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    sortList(dataList);
                    pageIndex = 1;

                    refreshList(BalanceMemberFragment.pageIndex, dataList, 1);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    refreshList(BalanceMemberFragment.pageIndex, dataList, 2);
                    break;
            }
        }
    };

    /**
     * Registered in initViews and unregistered in onDestroy. A finished member download sets
     * memberDownloadState to 2 before reloading, so an empty result then shows the empty view; a
     * starting download sets it to 1 and shows the spinner.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")){
                new DataLoadTask().execute(0);
            }else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData")){
                XunXinBizApplication.memberDownloadState = 2;
                new DataLoadTask().execute(0);
            }else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart")){
                XunXinBizApplication.memberDownloadState = 1;
                refreshLayout.setRefreshing(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and kept across onCreateView calls, so initViews registers the
        // receiver only once per instance, matching the single unregister in onDestroy.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.balancemember_fragment, null);

            dataManager = new MemberDao();

            initViews();
            loadData();
            initExtras();
        }

        // A kept view may still be attached to its previous container, and adding a view that
        // already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending page messages so the handler does not touch the list after destruction.
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        getActivity().unregisterReceiver(refreshReceiver);
    }



    private void initExtras() {

    }

    private void initViews() {

        dataList = new ArrayList<Member>();
        adapter = new MemberBalanceAdapter(getActivity());

        emptyView = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.id_swipe_ly);

        refreshLayout.setColorScheme(R.color.orange,
                R.color.red,
                R.color.green,
                R.color.blue);
        refreshLayout.setOnRefreshListener(this);

        loadingView = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);
        listView = (XListView) rootView.findViewById(R.id.CreditsDital_list);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);

        // Same three actions that refreshReceiver checks; an action left out here never reaches
        // it.
        IntentFilter adduserFilter = new IntentFilter();
        adduserFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
        adduserFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
        adduserFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart");
        getActivity().registerReceiver(refreshReceiver, adduserFilter);
    }

    private void loadData() {

        // Status 1 shows the spinner at once, before the local load starts.
        if(XunXinBizApplication.memberSyncStatus == 1){
            refreshLayout.setRefreshing(true);
        }

        loadingView.setVisibility(View.VISIBLE);
        new DataLoadTask().execute(0);

        XunXinBizApplication.postSyncCommand(3);

    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh only posts the sync command and resets the list header; the rows are
        // reloaded when a DownMemberData broadcast reaches refreshReceiver.
        XunXinBizApplication.postSyncCommand(3);
        updateRefreshTime();

    }

    /**
     * Reads active members off the main thread, then decides on the main thread what the list
     * shows.
     */
    public class DataLoadTask extends AsyncTask<Integer, Integer, List<Member>> {

        @Override
        protected List<Member> doInBackground(Integer... params) {

            List<Member> list = dataManager.getActiveStoreMembers();

            return list;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is turned on for every load; onPostExecute turns it off only in the
            // branches that treat the load as finished.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<Member> result) {

            super.onPostExecute(result);

            // Stored before the detached check, so later handler messages work on the latest rows
            // even when the view is not updated here.
            dataList = result;

            // A detached fragment has no Activity for system services or views.
            if(getActivity() == null) return;

            /** 判断网络 */
            ConnectivityManager connManager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();

            if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
                // Offline, the spinner stops here and whatever the database holds is shown, or the
                // empty view if it holds nothing.
                refreshLayout.setRefreshing(false);
                /** 没有网络 */
                if (result != null && result.size() != 0) {
                    if (result != null && result.size() > 0) {

                        loadingView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);

                        pageIndex = 1;

                        refreshList(BalanceMemberFragment.pageIndex, result, 1);
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    pageIndex = 1;
                    // Zero displayCount hides every row while the empty view is visible.
                    adapter.displayCount = 0;
                    adapter.setData(result);
                    adapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                return;
            }

            // With a network, the spinner stops only once the sync reports status 2; otherwise it
            // keeps turning until a later load.
            if(XunXinBizApplication.memberSyncStatus == 2){
                refreshLayout.setRefreshing(false);
            }

            // An empty database after a completed download (state 2) is final, so the empty view
            // is shown.
            if((result.size() == 0 || result == null) && XunXinBizApplication.memberDownloadState == 2 ){ // 同步成功的时候，数据库无数据，展示无数据提示
                pageIndex = 1;
                adapter.displayCount = 0;
                adapter.setData(result);
                adapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            } else if((result.size() == 0 || result == null) && XunXinBizApplication.memberDownloadState < 2 ){
                emptyView.setVisibility(View.GONE);
                return ;
            }

            // Rows found: show up to the first 300 and stop the spinner.
            if (result != null && result.size() > 0) {

                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);

                pageIndex = 1;

                refreshList(BalanceMemberFragment.pageIndex, result, 1);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Sets the visible window to pageIndex * 300 rows capped at the list size, and enables
     * load-more only while rows stay hidden. Type 1 also hands the list to the adapter; type 2
     * keeps the adapter's data. Example: with 750 members, page 1 shows 300 with load-more on;
     * page 3 gives 900, which is not below 750, so all 750 show and load-more turns off.
     */
    private void refreshList(int pageIndex, List<Member> list, int type) {

        if (type == 1) {
            adapter.setData(list);
            if (this.pageIndex * 300 < list.size()) {
                adapter.displayCount = this.pageIndex * 300;
                listView.setPullLoadEnable(true);
            } else {
                adapter.displayCount = list.size();
                listView.setPullLoadEnable(false);
            }
        } else {
            if (this.pageIndex * 300 < list.size()) {
                adapter.displayCount = this.pageIndex * 300;
                listView.setPullLoadEnable(true);
            } else {
                adapter.displayCount = list.size();
                listView.setPullLoadEnable(false);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Orders members by ascending registerDate: for dates 3 and 5 the result is -2, so the earlier
     * one comes first.
     */
    public class CreditItemComparator implements Comparator<Member> {

        @Override
        public int compare(Member item1, Member item2) {
            return item1.registerDate - item2.registerDate;
        }
    }

    /**
     * Ends both the refresh header and the load-more footer animations, then stamps the header
     * with the current time.
     */
    public void updateRefreshTime() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yy-MM-dd  HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String curTime = sdf.format(curDate);
        listView.setRefreshTime(curTime);
    }

    @Override
    public void onLoadMore() {

        // Advance the page first so the handler's refreshList widens the window by 300 rows over
        // the data already in the adapter; the message is handled on a later pass of the message
        // loop.
        pageIndex++;
        Message message = handler.obtainMessage(2);
        handler.sendMessage(message);
        updateRefreshTime();
    }

    public void sortList(List<Member> data) {
        Collections.sort(data, new CreditItemComparator());
    }

}
