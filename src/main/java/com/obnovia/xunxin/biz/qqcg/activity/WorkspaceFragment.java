/*
 * Shows a store's dashboard: a header with logo, name, grade icon and expiry; today's counters
 * read from local DAOs; today's order money fetched over HTTP; and a grid of work items that
 * depends on store settings. onActivityCreated sets the order of calls. It reads unionFlag first,
 * then initViews binds views, registers statsReceiver and starts LoadStatsTask. refreshViews then
 * fills the header and builds the grid, and finally requestAdminIndex posts its answer to
 * messageHandler. Later, broadcasts from data downloads update single counters, rebuild the grid
 * or end the pull-to-refresh spinner. Grid taps and header taps both go through one onClick switch
 * keyed by view id.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import app.net.result.HttpResult;
import app.db.dao.CreditDao;
import app.db.dao.ExchangeDao;
import app.db.dao.MemberDao;
import app.db.dao.OrderDao;
import app.db.dao.SalesDao;
import app.db.dao.SellerDao;
import app.db.dao.SignDao;
import app.net.GoodsApi;
import app.net.StoreHttpInterface;
import app.model2.Order;
import app.model2.StoreInfo;
import app.model2.WorkInfo;
import app.broadcast.StorePrefs;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.NetworkUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.ui.activity.StocktakeMainActivity;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.WorkspaceAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseFragment;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment listens to its own views and to the swipe-to-refresh gesture. Both paths end in
 * onClick or onRefresh below, so this one class owns every user action on the dashboard.
 */
public class WorkspaceFragment extends BaseFragment implements OnClickListener,
        OnRefreshListener {
    /**
     * Pull-to-refresh container; its spinner is turned on by onRefresh or the download-start
     * broadcast and turned off by the order-download broadcast or a missing network.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Obtained from the host MainActivity in onCreateView; used to refresh the host and to switch
     * tabs, and null-checked where it is used outside onCreateView's own branch.
     */
    private MainCallback mainCallback;

    /**
     * Header views. The references are found in initViews; refreshViews finds the renewal row,
     * end-time and upgrade views again each time it runs.
     */
    private ImageView storeLogoView;
    private TextView storeNameView;
    private ImageView vipView;
    private RelativeLayout continueLayout;
    private TextView endTimeView;
    private TextView upgradeView;
    private TextView storeRoleView;
    private LinearLayout scanLayout;

    /**
     * Clickable rows of today's statistics; each is registered with this fragment as listener and
     * told apart in onClick by its layout id.
     */
    private RelativeLayout orderNumLayout;
    private RelativeLayout tradeNumLayout;
    private RelativeLayout browseNumLayout;
    private RelativeLayout memberNumLayout;
    private RelativeLayout signNumLayout;
    private RelativeLayout creditNumLayout;
    private RelativeLayout creditExchangeLayout;
    private RelativeLayout yaoyaoLayout;
    private RelativeLayout shareLayout;

    /**
     * Money and order-count views filled only by messageHandler from the admin index response;
     * they are null until initViews runs, which is why the handler checks each one.
     */
    private TextView todayOrderNumView;
    private TextView todayOrderNumTdView;
    private TextView tradeAmountView;
    private TextView tradeDdzeView;
    private TextView tradeTdzeView;
    private TextView tradeStzeView;

    /**
     * Count views filled by LoadStatsTask and by the matching download broadcasts in
     * statsReceiver.
     */
    private TextView memberCountView;
    private TextView salesNumView;
    private TextView memberNumView;
    private TextView signNumView;
    private TextView creditNumView;
    private TextView creditExchangeNumView;
    private TextView yaoyaoNumView;
    private TextView shareNumView;

    private LinearLayout storeInfoLayout;

    private DynamicGridView gridView;

    /**
     * Static, so it survives fragment re-creation: only the first onCreateView in the process sees
     * 0, sets it to 1 and asks the host to refresh.
     */
    private static int vipPromptShown = 0;
    /**
     * Static store info taken from StorePrefs in initViews; refreshViews reads storeName from it,
     * so initViews must run first.
     */
    private static StoreInfo storeInfo;
    private DisplayImageOptions displayOptions;
    /**
     * Grade icons indexed by grade minus one: grade 1 shows vip1 and grade 10 shows vip10. Grades
     * outside 1..10 leave the icon unchanged because callers check the range first.
     */
    private static int[] vipGradeIcons = { R.drawable.vip1, R.drawable.vip2,
            R.drawable.vip3, R.drawable.vip4, R.drawable.vip5, R.drawable.vip6,
            R.drawable.vip7, R.drawable.vip8, R.drawable.vip9, R.drawable.vip10 };
    /**
     * Inflated layout; every findViewById in this class goes through it, so it must be set before
     * initViews, refreshViews or onHiddenChanged's scroll.
     */
    private View rootView = null;
    /**
     * Last grade read from StorePrefs; written by refreshViews and the refreshgrade broadcast.
     */
    private int currentGrade = 0;

    /**
     * Adapter over workItems; replaced on every refreshViews and redrawn when the JmTishi flag
     * changes.
     */
    private WorkspaceAdapter menuAdapter;

    /**
     * Work items shown in the grid, rebuilt by refreshViews. The item click listener looks items
     * up by position in this list, so the list and the adapter must stay paired.
     */
    private ArrayList<WorkInfo> workItems;

    /**
     * Counters written by LoadStatsTask on its background thread and read in onPostExecute on the
     * main thread; they only pass values from one phase to the other.
     */
    private int unfinishedOrderCount = 0;

    private int memberTotal = 0;
    private int newMemberCount = 0;
    private int salesStat = 0;
    private int signStat = 0;
    private int creditStat = 0;
    private int creditExchangeCount = 0;
    private int yaoyaoExchangeCount = 0;

    /**
     * Guards onRefresh so repeated swipes do not start a second sync while one runs. onRefresh
     * sets it; the DownOrderData broadcast and a missing network clear it.
     */
    private boolean refreshing = false;

    /**
     * Result of SellerDao.getSellerAdmin for the logged-in user. The value 1 adds several grid
     * items (cash, commission, union, ads, supplier, agent) and lets their clicks open screens
     * instead of showing a toast.
     */
    private int unionFlag = 0;

    /**
     * Handles the actions registered in initViews, one branch per action. Each branch re-reads
     * only the data its download touched, so a single finished download does not reload the whole
     * dashboard.
     */
    private BroadcastReceiver statsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Seller data changed: re-read unionFlag and rebuild the grid, since several items
            // depend on it.
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData")) {
                String hostname = AppSettings.getInstance().getUsername();
                unionFlag = SellerDao.getInstance().getSellerAdmin(hostname);
                refreshViews();
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshgrade")) {
                // Same range check as refreshViews: a grade of 0 or above 10 keeps the current
                // icon.
                currentGrade = StorePrefs.getInstance().getStoreGrade();
                if (currentGrade > 0 && currentGrade <= vipGradeIcons.length)
                    vipView.setImageResource(vipGradeIcons[currentGrade - 1]);
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData")) {
                memberNumView
                        .setText(String.valueOf(MemberDao.getInstance()
                                .countNewMembers()));
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSignData")) {
                signNumView.setText(String.valueOf(SignDao.getInstance()
                        .getTodaySignCount()));
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownExchangeData")) {
                creditExchangeNumView.setText(String
                        .valueOf(ExchangeDao.getInstance()
                                .countRecentExchangesType02()));
                yaoyaoNumView.setText(String.valueOf(ExchangeDao.getInstance()
                        .countRecentExchangesType13()));
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
                // Order data download finished, so the spinner stops and the guard clears, letting
                // the next swipe start a new sync. The admin index is then requested again so the
                // money views reflect the new orders.
                refreshing = false;
                refreshLayout.setRefreshing(refreshing);

                new GoodsApi(getContext(), messageHandler, 0).requestAdminIndex();
                DecimalFormat df = new DecimalFormat("0.00");
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsData")) {
                creditNumView
                        .setText(String.valueOf(CreditDao.getInstance()
                                .getTotalCreditsSince()));
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order")) {
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData")) {
                // Sales view shows SalesDao's conflict count, the same value LoadStatsTask writes.
                salesNumView
                        .setText(String.valueOf(SalesDao.getInstance()
                                .getConflictCount()));
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh")) {
                refreshViews();
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace")) {
                // Recomputes all local counters in the background.
                new LoadStatsTask().execute(0);
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
                // An order download has started elsewhere; show the spinner so the user sees
                // activity even without swiping.
                refreshLayout.setRefreshing(true);
            }else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.union.refresh")) {
                // Sets the JmTishi flag to 1 and redraws the grid; onClick case 1 resets it to 0
                // when the union list is opened.
                StorePrefs.getInstance().setJmTishi(1);
                menuAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Loads all local counters off the main thread. doInBackground stores them in the fragment's
     * fields and returns null. onPostExecute, run on the main thread, copies the fields into the
     * text views. A new instance is created for every run, because an AsyncTask can be executed
     * only once.
     */
    public class LoadStatsTask extends AsyncTask<Integer, Integer, List<Order>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Order> doInBackground(Integer... params) {
            // Each DAO query runs sequentially on the worker thread; none touches views, which may
            // only be updated on the main thread.
            unfinishedOrderCount = OrderDao.getInstance().countUnfinished();
            newMemberCount = MemberDao.getInstance().countNewMembers();
            salesStat = SalesDao.getInstance().getConflictCount();
            signStat = SignDao.getInstance().getTodaySignCount();
            creditStat = CreditDao.getInstance().getTotalCreditsSince();
            creditExchangeCount = ExchangeDao.getInstance().countRecentExchangesType02();

            yaoyaoExchangeCount = ExchangeDao.getInstance()
                    .countRecentExchangesType13();

            // Total of active store members, shown in memberCountView; distinct from
            // newMemberCount, which feeds memberNumView.
            memberTotal = MemberDao.getInstance().countActiveStoreMembers();
            return null;
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            super.onPostExecute(result);
            DecimalFormat df = new DecimalFormat("0.00");
            memberCountView.setText(String.valueOf(memberTotal));
            // The share row displays the unfinished-order count, and tapping it selects tab 0 in
            // onClick.
            shareNumView.setText(String.valueOf(unfinishedOrderCount));
            memberNumView.setText(String.valueOf(newMemberCount));
            salesNumView.setText(String.valueOf(salesStat));
            signNumView.setText(String.valueOf(signStat));
            creditNumView.setText(String.valueOf(creditStat));
            creditExchangeNumView.setText(String.valueOf(creditExchangeCount));
            yaoyaoNumView.setText(String.valueOf(yaoyaoExchangeCount));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.workspace_fragment, null);
        // The cast requires the host to be MainActivity; any other host throws a
        // ClassCastException here.
        mainCallback = ((MainActivity) getActivity()).getMainCallback();

        // Runs once per process thanks to the static flag; later re-creations skip the host
        // refresh.
        if (0 == vipPromptShown) {
            vipPromptShown = 1;

            if (null != mainCallback)
                mainCallback.refresh();
        }

        return rootView;
    }

    /**
     * Binds every view, sets click listeners, registers statsReceiver and starts the first counter
     * load. It must run after onCreateView has set rootView and before refreshViews, which uses
     * the views and storeInfo set here.
     */
    public void initViews() {
        // The placeholder icon is shown while loading, for an empty address and on failure. Images
        // are cached in memory and on disk and drawn with rounded corners of radius 20.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.seller_member_icon)
                .showImageForEmptyUri(R.drawable.seller_member_icon)
                .showImageOnFail(R.drawable.seller_member_icon).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20)).build();

        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        // Pulling down calls onRefresh on this fragment.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.orange, R.color.red,
                R.color.green, R.color.blue);
        refreshLayout.setRefreshing(false);

        TextView tv = (TextView) rootView
                .findViewById(R.id.today_tradenum_tag);
        // Each amount label gets the store's currency unit in parentheses, so a unit of USD makes
        // the label end in (USD).
        tv.setText("今日应收金额(" + StorePrefs.getInstance().getCurrencyUnit()
                + ")");

        TextView tv1 = (TextView) rootView
                .findViewById(R.id.today_tradenum_tag_ddze);
        tv1.setText("今日订单金额(" + StorePrefs.getInstance().getCurrencyUnit()
                + ")");

        TextView tv2 = (TextView) rootView
                .findViewById(R.id.today_tradenum_tag_tdze);
        tv2.setText("今日退单总额(" + StorePrefs.getInstance().getCurrencyUnit()
                + ")");

        TextView tv3 = (TextView) rootView
                .findViewById(R.id.today_tradenum_tag_stze);
        tv3.setText("今日应退总额(" + StorePrefs.getInstance().getCurrencyUnit()
                + ")");

        // Must be set before refreshViews reads storeInfo.storeName.
        storeInfo = StorePrefs.getInstance().getStoreInfo();
        storeLogoView = (ImageView) rootView.findViewById(R.id.storelogo_iv);
        storeNameView = (TextView) rootView.findViewById(R.id.storename_tv);
        vipView = (ImageView) rootView.findViewById(R.id.storevip_iv);
        // Hidden here; refreshViews and the grade broadcast change its image but never make it
        // visible.
        vipView.setVisibility(View.GONE);

        continueLayout = (RelativeLayout) rootView
                .findViewById(R.id.continue_rl);
        endTimeView = (TextView) rootView.findViewById(R.id.endtime_tv);
        upgradeView = (TextView) rootView.findViewById(R.id.upgrade);

        storeRoleView = (TextView) rootView.findViewById(R.id.storerole_tv);
        LinearLayout workspaceLeft = (LinearLayout) rootView.findViewById(R.id.workspace_left);

        scanLayout = (LinearLayout) rootView.findViewById(R.id.workspace_saosao_ll);
        // Opens the scanner through onClick.
        scanLayout.setOnClickListener(this);

        orderNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_ordernum_rl);
        orderNumLayout.setOnClickListener(this);
        tradeNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_tradenum_rl);
        tradeNumLayout.setOnClickListener(this);

        ((RelativeLayout) rootView
                .findViewById(R.id.today_tradenum_rl_ddze)).setOnClickListener(this);
        ((RelativeLayout) rootView
                .findViewById(R.id.today_tradenum_rl_tds)).setOnClickListener(this);
        ((RelativeLayout) rootView
                .findViewById(R.id.today_tradenum_rl_tdze)).setOnClickListener(this);
        ((RelativeLayout) rootView
                .findViewById(R.id.today_tradenum_rl_tdst)).setOnClickListener(this);

        browseNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_browsenum_rl);
        browseNumLayout.setOnClickListener(this);
        memberNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_membernum_rl);
        memberNumLayout.setOnClickListener(this);
        signNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_signnum_rl);
        signNumLayout.setOnClickListener(this);
        creditNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_creditnum_rl);
        creditNumLayout.setOnClickListener(this);
        creditExchangeLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_creditexchangenum_rl);
        creditExchangeLayout.setOnClickListener(this);

        yaoyaoLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_yaoyaonum_rl);
        yaoyaoLayout.setOnClickListener(this);

        shareLayout = (RelativeLayout) rootView
                .findViewById(R.id.today_sharenum_rl);
        shareLayout.setOnClickListener(this);

        gridView = (DynamicGridView) rootView
                .findViewById(R.id.workspace_gridview);

        todayOrderNumView = (TextView) rootView
                .findViewById(R.id.today_ordernum_tv);
        todayOrderNumTdView = (TextView) rootView
                .findViewById(R.id.today_ordernum_tv_td);
        tradeAmountView = (TextView) rootView
                .findViewById(R.id.today_tradenum_tv);
        tradeDdzeView = (TextView) rootView
                .findViewById(R.id.today_tradenum_tv_ddze);
        tradeTdzeView = (TextView) rootView
                .findViewById(R.id.today_tradenum_tv_tdze);
        tradeStzeView = (TextView) rootView
                .findViewById(R.id.today_tradenum_tv_stze);

        memberCountView = (TextView) rootView
                .findViewById(R.id.today_member_num_tv);
        salesNumView = (TextView) rootView.findViewById(R.id.today_salesnum_tv);
        memberNumView = (TextView) rootView
                .findViewById(R.id.today_membernum_tv);
        signNumView = (TextView) rootView.findViewById(R.id.today_signnum_tv);
        creditNumView = (TextView) rootView
                .findViewById(R.id.today_creditnum_tv);
        creditExchangeNumView = (TextView) rootView
                .findViewById(R.id.today_creditexchangenum_tv);
        yaoyaoNumView = (TextView) rootView
                .findViewById(R.id.today_yaoyaonum_tv);
        shareNumView = (TextView) rootView.findViewById(R.id.today_sharenum_tv);

        storeInfoLayout = (LinearLayout) rootView
                .findViewById(R.id.workspace_storeinfo_ll);
        storeInfoLayout.setOnClickListener(this);

        storeLogoView.setOnClickListener(this);

        // Thirteen actions, each matched by one branch of statsReceiver; an action added here
        // needs a branch there, and vice versa.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSignData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownExchangeData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshgrade");
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.union.refresh");

        // Registered on the host activity, so onDestroy must unregister from the same activity.
        getActivity().registerReceiver(statsReceiver, filter);

        // First counter load; later loads come from the wordspace broadcast.
        new LoadStatsTask().execute(0);
    }

    /**
     * Fills the header from StorePrefs and rebuilds the grid from store settings and unionFlag. It
     * runs on creation and on the DownSellerData and storerefresh broadcasts. Each call creates a
     * new item list and a new adapter, so stale items never mix with new ones.
     */
    public void refreshViews() {
        // An empty store label passes null to the loader, which then shows the empty-address
        // placeholder set in displayOptions.
        if (!"".equals(StorePrefs.getInstance().getStoreLabel())) {
            ImageLoader.getInstance().displayImage(
                    StorePrefs.getInstance().getStoreLabel(), storeLogoView,
                    displayOptions, null);
        } else {
            ImageLoader.getInstance().displayImage(null, storeLogoView,
                    displayOptions, null);
        }

        // Throws if storeInfo is null, which is why initViews must have loaded it first.
        storeNameView.setText(storeInfo.storeName);
        currentGrade = StorePrefs.getInstance().getStoreGrade();
        if (currentGrade > 0 && currentGrade <= vipGradeIcons.length)
            vipView.setImageResource(vipGradeIcons[currentGrade - 1]);

        continueLayout = (RelativeLayout) rootView
                .findViewById(R.id.continue_rl);
        endTimeView = (TextView) rootView.findViewById(R.id.endtime_tv);
        upgradeView = (TextView) rootView.findViewById(R.id.upgrade);
        TextView vip_endtime_title = (TextView) rootView
                .findViewById(R.id.vip_endtime_title);

        // The end time is in seconds, so the current time is divided by 1000 to match.
        long endTime = StorePrefs.getInstance().getVipEndtime();
        long nowTime = System.currentTimeMillis() / 1000;
        // 30 * 24 * 3600 = 2,592,000 seconds, taken as thirty days.
        long thirtyDays = 30L * 24 * 3600;

        // The renewal row shows when the plan ends within thirty days or has already ended, and
        // only if storePrivilegePermission is 1. Example: an end time 10 days from now gives
        // endTime < now + 2,592,000, so the row appears with the date formatted as yyyy-MM-dd.
        if ((endTime < (nowTime + thirtyDays))
                && StorePrefs.getInstance().getStoreLevels().storePrivilegePermission == 1) {
            continueLayout.setVisibility(View.VISIBLE);
            String tmpString = DateUtil.formatSecondsTime(endTime,
                    "yyyy-MM-dd");
            endTimeView.setText("我的套餐有效期至  " + tmpString);
        } else {
            continueLayout.setVisibility(View.GONE);
        }

        // The expiry title is set whatever the branch above chose.
        vip_endtime_title.setText("系统到期时间："
                + DateUtil.formatSecondsTime(endTime, "yyyy-MM-dd"));

        upgradeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RechargeActivity.class);
                // Passes the current grade under the key tograde to the recharge screen.
                intent.putExtra("tograde",
                        StorePrefs.getInstance().getStoreGrade());
                startActivity(intent);
            }
        });

        String username = AppSettings.getInstance().getUsername();

        String role = AppSettings.getInstance().getSellerRole();
        // Shows role and user joined by a dash, e.g. manager-1001, with an edit icon drawn on the
        // right.
        storeRoleView.setText(role + "-" + username);
        storeRoleView.setCompoundDrawablePadding(20);
        storeRoleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources()
                        .getDrawable(R.drawable.store_info_edit_icon), null);

        // A fresh list each call; the adapter built at the end of this method wraps it.
        workItems = new ArrayList<WorkInfo>();

        WorkInfo tmpInfo = null;

        Log.e("zhangwei", " ChannelType = "
                + StorePrefs.getInstance().getChannelType());
        Log.e("zhangwei", " main_store = "
                + StorePrefs.getInstance().getMainStore());

        boolean showall = false;

        // showall decides the full or reduced menu. Channel types 2 and 4 get the full menu only
        // when getMainStore is non-zero; all other channel types always get it. Example: channel 4
        // with mainStore 0 shows only the items outside the showall blocks: the channel-dependent
        // payment items, notices, coupons, prizes and the sales report.
        if (StorePrefs.getInstance().getChannelType() == 2
                || StorePrefs.getInstance().getChannelType() == 4) {
            if (StorePrefs.getInstance().getMainStore() == 0) {
                showall = false;
            } else {
                showall = true;
            }
        } else {
            showall = true;
        }

        // The cash item needs the full menu, unionFlag 1 and a store grade other than 4.
        if (showall) {
            if (unionFlag == 1) {
                if (StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                    tmpInfo = new WorkInfo();
                    tmpInfo.img = R.drawable.cash_manage;
                    tmpInfo.name = "收入提现";
                    // Items use either an R.id constant or a small integer as workId; onClick
                    // matches both kinds in one switch. The small numbers 1 to 14 stay apart from
                    // the large generated R.id values.
                    tmpInfo.workId = R.id.cashmanage_rl;
                    workItems.add(tmpInfo);
                }
            }
        }

        // Channel type 2 gets only the direct-pay record here. Other channels get commission (with
        // permission and unionFlag 1), the wallet, and the direct-pay record unless the grade is
        // 4.
        if (StorePrefs.getInstance().getChannelType() == 2) {
            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.facepay_manage;
            tmpInfo.name = "直收记录";
            tmpInfo.workId = 5;
            workItems.add(tmpInfo);
        } else {
            if (StorePrefs.getInstance().getStoreLevels().commissionPermission == 1
                    && unionFlag == 1) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.zqyj_tag;
                tmpInfo.name = "赚取佣金";
                tmpInfo.workId = R.id.zhuanquyongjin_rl;
                workItems.add(tmpInfo);
            }

            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.balance_manage;
            tmpInfo.name = "会员钱包";
            tmpInfo.workId = 3;
            workItems.add(tmpInfo);

            if (StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.facepay_manage;
                tmpInfo.name = "直收记录";
                tmpInfo.workId = 5;
                workItems.add(tmpInfo);
            }
        }

        // Advertising and shaking are always added with the full menu; the zone item additionally
        // needs a grade other than 4.
        if (showall) {
            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.advertisement_manage;
            tmpInfo.name = "广告管理";
            tmpInfo.workId = R.id.advertisemanage_rl;
            workItems.add(tmpInfo);

            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.shake_manage;
            tmpInfo.name = "摇摇管理";
            tmpInfo.workId = R.id.shakemanage_rl;
            workItems.add(tmpInfo);

            if (StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.area_manage;
                tmpInfo.name = "专区管理";
                tmpInfo.workId = R.id.areamanage_rl;
                workItems.add(tmpInfo);
            }
        }

        // Notices are added for every store, full or reduced menu.
        tmpInfo = new WorkInfo();
        tmpInfo.img = R.drawable.notice_manage;
        tmpInfo.name = "公告管理";
        tmpInfo.workId = R.id.noticemanage_rl;
        workItems.add(tmpInfo);

        if (showall) {
            // Business extension is hidden for channel type 2 and for grade 4.
            if (StorePrefs.getInstance().getChannelType() != 2 && StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.business_manage;
                tmpInfo.name = "业务扩展";
                tmpInfo.workId = 2;
                workItems.add(tmpInfo);
            }

            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.creditstore_manage;
            tmpInfo.name = "积分商城";
            tmpInfo.workId = R.id.creditstoremanage_rl;
            workItems.add(tmpInfo);
        }
        // Coupons and prizes are added for every store.
        tmpInfo = new WorkInfo();
        tmpInfo.img = R.drawable.coupons_tag;
        tmpInfo.name = "优惠券库";
        tmpInfo.workId = R.id.couponsmanage_rl;
        workItems.add(tmpInfo);

        tmpInfo = new WorkInfo();
        tmpInfo.img = R.drawable.prizegive_manage;
        tmpInfo.name = "奖品发放";
        tmpInfo.workId = R.id.prizemanage_rl;
        workItems.add(tmpInfo);

        if (showall) {
            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.employee_manage;
            tmpInfo.name = "员工管理";
            tmpInfo.workId = R.id.membermanage_rl;
            workItems.add(tmpInfo);

            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.qunfa_manage;
            tmpInfo.name = "群发助手";
            tmpInfo.workId = R.id.downloadmanage_rl;
            workItems.add(tmpInfo);

            if (StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.codemanage;
                tmpInfo.name = "二维码库";
                tmpInfo.workId = R.id.codemanage_rl;
                workItems.add(tmpInfo);
            }

            // Channel type 2 always gets the activity and mall-service items. Other channels get
            // them only with a union channel id above 0, and then may add union and ad items
            // unless the channel type is 3.
            if (StorePrefs.getInstance().getChannelType() == 2) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.activity_manage;
                tmpInfo.name = "参加活动";
                tmpInfo.workId = R.id.activitymanage_rl;
                workItems.add(tmpInfo);

                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.servicemanage_iv;
                tmpInfo.name = "商城服务";
                tmpInfo.workId = R.id.servicemanage_rl;
                workItems.add(tmpInfo);
            } else {
                if (StorePrefs.getInstance().getUnionChannelId() > 0) {
                    tmpInfo = new WorkInfo();
                    tmpInfo.img = R.drawable.activity_manage;
                    tmpInfo.name = "参加活动";
                    tmpInfo.workId = R.id.activitymanage_rl;
                    workItems.add(tmpInfo);

                    tmpInfo = new WorkInfo();
                    tmpInfo.img = R.drawable.servicemanage_iv;
                    tmpInfo.name = "商城服务";
                    tmpInfo.workId = R.id.servicemanage_rl;
                    workItems.add(tmpInfo);
                }

                if (StorePrefs.getInstance().getChannelType() != 3) {
                    // The union store item uses workId 1, whose click also clears the JmTishi
                    // flag.
                    if (unionFlag == 1) {
                        tmpInfo = new WorkInfo();
                        tmpInfo.img = R.drawable.unionstore_manage;
                        tmpInfo.name = "商家联盟";
                        tmpInfo.workId = 1;
                        workItems.add(tmpInfo);
                    }

                    if (StorePrefs.getInstance().getStoreLevels().deliverAdsPermission == 1
                            && unionFlag == 1) {
                        tmpInfo = new WorkInfo();
                        tmpInfo.img = R.drawable.toufangad_tag;
                        tmpInfo.name = "投放广告";
                        tmpInfo.workId = R.id.toufang_ad_rl;
                        workItems.add(tmpInfo);
                    }
                }
            }

            // Supplier and agent items each need their own permission flag set to 1 and unionFlag
            // 1.
            if (StorePrefs.getInstance().getStoreLevels().partnerStorePermission == 1
                    && unionFlag == 1) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.supplier_manage;
                tmpInfo.name = "我的供应商";
                tmpInfo.workId = 6;
                workItems.add(tmpInfo);
            }

            if (StorePrefs.getInstance().getStoreLevels().supplyStorePermission == 1
                    && unionFlag == 1) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.agent_manage;
                tmpInfo.name = "我的代理商";
                tmpInfo.workId = 7;
                workItems.add(tmpInfo);
            }

            // Store check is always added with the full menu.
            tmpInfo = new WorkInfo();
            tmpInfo.img = R.drawable.store_check_manage;
            tmpInfo.name = "店铺体检";
            tmpInfo.workId = 4;
            workItems.add(tmpInfo);

            // The collection QR code needs gatherCodePermission 1 and a grade other than 4.
            if (StorePrefs.getInstance().getStoreLevels().gatherCodePermission == 1
                    && StorePrefs.getInstance().getStoreLevels().storeGrade != 4) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.goods_qrcode_manage;
                tmpInfo.name = "收款二维码";
                tmpInfo.workId = 10;
                workItems.add(tmpInfo);
            }

            // One permission adds two items: agent management (11) and sign records (12).
            if (StorePrefs.getInstance().getStoreLevels().partnerManagePermission == 1) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.member_agent_manage;
                tmpInfo.name = "代理商管理";
                tmpInfo.workId = 11;
                workItems.add(tmpInfo);

                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.qd_qdjl;
                tmpInfo.name = "签到记录";
                tmpInfo.workId = 12;
                workItems.add(tmpInfo);
            }
        }

        // The sales report is added for every store; its click builds a web address from the store
        // domain.
        tmpInfo = new WorkInfo();
        tmpInfo.img = R.drawable.qd_xxbb;
        tmpInfo.name = "销售报表";
        tmpInfo.workId = 13;
        workItems.add(tmpInfo);

        if (showall) {
            // The warehouse item, which opens the stocktake screen, appears only when the pickup
            // sale type equals 1 as text, ignoring case.
            if (StorePrefs.getInstance().getPickupSaleType()
                    .equalsIgnoreCase("1")) {
                tmpInfo = new WorkInfo();
                tmpInfo.img = R.drawable.qd_ckgl;
                tmpInfo.name = "仓库管理";
                tmpInfo.workId = 14;
                workItems.add(tmpInfo);
            }
        }

        // A new adapter over the new list replaces the old one, so positions in the click listener
        // always match workItems.
        menuAdapter = new WorkspaceAdapter(getActivity(), workItems, null);
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Route the grid item through onClick using its work id
                View view = new View(getActivity());
                // The position indexes workItems, the list the current adapter was built from, so
                // the id sent to onClick is that item's workId.
                view.setId(workItems.get(position).workId);
                onClick(view);
            }
        });
        // The grid sits inside a scroll view and is sized to its full content here; without this
        // it would not show all rows.
        fitGridHeight(gridView);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Sets the grid's height to fit all rows, assuming four columns and equal row heights. It
     * measures one item per row (positions 0, 4, 8, ...), adds their heights and adds 10 pixels.
     * Example: 10 items give rows starting at 0, 4 and 8; at 100 pixels each that is 300 + 10 =
     * 310. With no adapter set, the layout is left unchanged.
     */
    public static void fitGridHeight(DynamicGridView gridview) {
        WorkspaceAdapter adapter = (WorkspaceAdapter) gridview.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i += 4) {
            View listItem = adapter.getView(i, null, gridview);
            // Measure specs of 0 mean UNSPECIFIED, so each item reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridview.getLayoutParams();

        totalHeight += 10;
        params.height = totalHeight;
        gridview.setLayoutParams(params);
    }

    /**
     * The order matters. unionFlag must be known before refreshViews builds the grid. initViews
     * must bind views and load storeInfo before refreshViews uses them. The admin request goes
     * last so its answer finds the money views ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String hostname = AppSettings.getInstance().getUsername();
        unionFlag = SellerDao.getInstance().getSellerAdmin(hostname);
        initViews();
        refreshViews();
        new GoodsApi(getContext(), messageHandler, 0).requestAdminIndex();
    }

    /**
     * Receives HTTP results from GoodsApi on the main thread. The result travels in the message
     * bundle under the key result, and message code 0 is the admin index request.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");

            switch (msg.what) {
                case 0: {
                    JSONObject json = result.getJson();
                    // With no datas object nothing changes. A missing order_meta also leaves the
                    // views alone.
                    if (!json.isNull("datas")) {
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            if (!datas.isNull("order_meta")) {
                                JSONObject order = datas.getJSONObject("order_meta");

                                // Each view is null-checked because the answer may arrive when
                                // views are not bound. If one of the keys is missing, getString
                                // throws; the views already set keep their new text and the rest
                                // keep their old values.
                                if (null != todayOrderNumView)
                                    todayOrderNumView.setText(order.getString("today_add_num"));

                                if (null != tradeDdzeView)
                                    tradeDdzeView.setText(order.getString("today_total_price"));

                                if (null != tradeAmountView)
                                    tradeAmountView.setText(order.getString("today_should_price"));

                                if (null != todayOrderNumTdView)
                                    todayOrderNumTdView.setText(order.getString("today_refund_num"));

                                if (null != tradeTdzeView)
                                    tradeTdzeView.setText(order.getString("today_refund_total_price"));

                                if (null != tradeStzeView)
                                    tradeStzeView
                                            .setText(order.getString("today_refund_should_price"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Handles both real clicks and the synthetic views sent by the grid, choosing the target by
     * id. Some items first check a quota from the store levels or unionFlag and show a toast
     * instead of opening a screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        Intent intent;
        switch (id) {
            case R.id.workspace_storeinfo_ll: {
                intent = new Intent();
                intent.setClass(getActivity(),
                        StoreEditorInformationActivity.class);
                // The store info read from StorePrefs is passed under the key storeData.
                intent.putExtra("storeData",
                        StorePrefs.getInstance().getStoreInfo());
                startActivity(intent);
            }
            break;

            case R.id.workspace_left: {
                mainCallback.selectTab(0);
            }
            break;
            case R.id.workspace_saosao_ll: {
                intent = new Intent();
                intent.setClass(getActivity(), CaptureActivity.class);
                // Opens the scanner with request code 4, so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 4);
            }
            break;
            case R.id.storelogo_iv: {
                mainCallback.selectTab(0);
            }
            break;
            case R.id.today_membernum_rl:
                intent = new Intent();
                intent.setClass(getActivity(), TodayNewMemberActivity.class);
                startActivity(intent);
                break;
            case R.id.today_creditnum_rl:
                intent = new Intent();
                intent.setClass(getActivity(), CreditsManageActivity.class);
                startActivity(intent);
                break;
            // Credit exchanges and yaoyao exchanges open the same detail screen.
            case R.id.today_creditexchangenum_rl:
            case R.id.today_yaoyaonum_rl:
                intent = new Intent();
                intent.setClass(getActivity(), ExchangeDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.today_browsenum_rl:
                MainActivity.getInstance().showBrowseTab();
                break;
            case R.id.today_signnum_rl:
                intent = new Intent();
                intent.setClass(getActivity(), MemberSignActivity.class);
                startActivity(intent);
                break;
            // Trade amount rows switch the host to tab 0 through MainActivity's static instance.
            case R.id.today_tradenum_rl:
            case R.id.today_tradenum_rl_ddze:
                MainActivity.getInstance().selectTab(0);
                break;
            // All three refund rows open the order-close screen.
            case R.id.today_tradenum_rl_tds:
            case R.id.today_tradenum_rl_tdze:
            case R.id.today_tradenum_rl_tdst:
                intent = new Intent();
                intent.setClass(getActivity(), OrderCloseActivity.class);
                startActivity(intent);
                break;
            case R.id.today_ordernum_rl:
            case R.id.today_sharenum_rl:
                MainActivity.getInstance().selectTab(0);
                break;
            case R.id.categorymanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), GoodsClassActivity.class);
                startActivity(intent);
                break;
            case R.id.areamanage_rl:
                // A zone quota of 0 or less shows a toast and stops, so the screen never opens.
                if (StorePrefs.getInstance().getStoreLevels().zhuanquNum <= 0) {
                    int grade = StorePrefs.getInstance().getStoreLevels().zhuanquNumGrade;
                    Toast.makeText(getContext(), "您当前版本暂未开通专区权限",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent();
                intent.setClass(getActivity(), GoodsZhuanquManageActivity.class);
                startActivity(intent);
                break;
            case R.id.couponsmanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), StoreCouponsManageActivity.class);
                startActivity(intent);
                break;
            case R.id.advertisemanage_rl:
                // The same quota rule: an advertising count of 0 or less shows a toast and
                // returns.
                if (StorePrefs.getInstance().getStoreLevels().advertiseNum <= 0) {
                    int grade = StorePrefs.getInstance().getStoreLevels().advertiseGrade;
                    Toast.makeText(getContext(), "您当前版本广告容量已满",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent();
                intent.setClass(getActivity(), AdvertiseManageActivity.class);
                startActivity(intent);
                break;
            case R.id.activitymanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), ActiveRuleListActivity.class);
                startActivity(intent);
                break;
            case R.id.downloadmanage_rl:
                // Opens member selection with type 1 for bulk messaging.
                intent = new Intent(getActivity(), SelectMemberActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.shakemanage_rl:
                // With shake access, a sync command with code 7 is posted before the shake screen
                // opens.
                if (StorePrefs.getInstance().getStoreLevels().shake <= 0) {
                    Toast.makeText(getContext(), "您当前版本暂未开通摇一摇权限",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                XunXinBizApplication.postSyncCommand(7);
                intent = new Intent();
                intent.setClass(getActivity(), StoreYaoYaoManageActivity.class);
                startActivity(intent);
                break;
            case R.id.codemanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), QRcodeLibraryActivity.class);
                startActivity(intent);
                break;
            case R.id.membermanage_rl:
                intent = new Intent(getActivity(), SellerMemberActivity.class);
                startActivity(intent);
                break;
            case R.id.noticemanage_rl:
                // A notice quota of 0 or less blocks the screen with a toast.
                if (StorePrefs.getInstance().getStoreLevels().notice <= 0) {
                    int grade = StorePrefs.getInstance().getStoreLevels().noticeGrade;
                    Toast.makeText(getContext(), "您当前版本暂未开通公告权限",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent();
                intent.setClass(getActivity(), StoreNoticeListActivity.class);
                startActivity(intent);
                break;
            case 1:
                // 加盟商列表
                intent = new Intent();
                intent.setClass(getActivity(), UnionStoreListActivity.class);
                // Clears the JmTishi flag set by the union.refresh broadcast and redraws the grid
                // before opening the union list.
                if (StorePrefs.getInstance().getJmTishi() == 1) {
                    StorePrefs.getInstance().setJmTishi(0);
                    menuAdapter.notifyDataSetChanged();
                }

                startActivity(intent);
                break;
            case R.id.servicemanage_rl:
                intent = new Intent(getActivity(), MallSellerActivity.class);
                startActivity(intent);
                break;
            case R.id.creditstoremanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), CreditsManageActivity.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent();
                intent.setClass(getActivity(), BusinessManageActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent();
                intent.setClass(getActivity(), BalanceManageActivity.class);
                startActivity(intent);
                break;
            case R.id.prizemanage_rl:
                intent = new Intent();
                intent.setClass(getActivity(), ExchangeDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.cashmanage_rl:
                // Only unionFlag 1 opens an income screen. The manifest meta-data channel_id
                // chooses which one: the value 8 (ignoring case) opens IncomeActivity, any other
                // value opens MyIncomeActivity. Otherwise a long toast is shown.
                if (unionFlag == 1) {
                    String versionIdStr = DeviceUtils.getMetaData(getActivity(),"channel_id");
                    if (versionIdStr.equalsIgnoreCase("8")) {
                        intent = new Intent();
                        intent.setClass(getActivity(), IncomeActivity.class);
                        startActivity(intent);
                    }else{
                        intent = new Intent();
                        intent.setClass(getActivity(), MyIncomeActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast mToast = Toast.makeText(getActivity(), "权限不够",
                            Toast.LENGTH_LONG);
                    mToast.show();
                }
                break;
            case R.id.toufang_ad_rl:
                // Two checks in order: a put-ad quota above 0, then unionFlag 1. Failing either
                // shows a toast.
                if (StorePrefs.getInstance().getStoreLevels().putAd <= 0) {
                    int grade = StorePrefs.getInstance().getStoreLevels().putAdGrade;
                    Toast.makeText(getContext(), "您当前版本暂未开通投放广告权限",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (unionFlag == 1) {
                    intent = new Intent();
                    intent.setClass(getActivity(), AdCaseListActivity.class);
                    startActivity(intent);
                } else {
                    Toast mToast = Toast.makeText(getActivity(), "权限不够",
                            Toast.LENGTH_LONG);
                    mToast.show();
                }
                break;
            case R.id.zhuanquyongjin_rl:
                // 广告流
                if (StorePrefs.getInstance().getStoreLevels().commission <= 0) {
                    int grade = StorePrefs.getInstance().getStoreLevels().commissionGrade;
                    Toast.makeText(getContext(), "您当前版本暂未开通赚取佣金权限",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (unionFlag == 1) {
                    // Preferences are named per store, adpoint followed by the store id, so each
                    // store keeps its own state.
                    SharedPreferences adp = getActivity()
                            .getSharedPreferences(
                                    "adpoint" + StorePrefs.getInstance().getStoreId(),
                                    getActivity().MODE_PRIVATE);
                    String sta = adp.getString("state", "-1");

                    // A state of -1, also the default when no value is stored, sends the user to
                    // set up ad points first with open_type 1. Any other value opens the ad flow
                    // list.
                    if (sta.equals("-1")) {
                        intent = new Intent();
                        intent.putExtra("open_type", 1);
                        intent.setClass(getActivity(), AdPointSetActivity.class);
                        startActivity(intent);
                    } else {
                        intent = new Intent();
                        intent.setClass(getActivity(), AdFlowListActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast mToast = Toast.makeText(getActivity(),
                            "您不是管理员，权限不足", Toast.LENGTH_LONG);
                    mToast.show();
                }
                break;
            case 4:
                intent = new Intent();
                intent.setClass(getActivity(), StoreExaminationActivity.class);
                startActivity(intent);
                break;

            case 5:
                intent = new Intent();
                intent.setClass(getActivity(), StoreFacePayRecordActivity.class);
                startActivity(intent);
                break;

            case 6:
                intent = new Intent();
                intent.setClass(getActivity(), SupplierActivity.class);
                startActivity(intent);
                break;

            case 7:
                intent = new Intent();
                intent.setClass(getActivity(), AgentActivity.class);
                startActivity(intent);
                break;

            case 10:
                intent = new Intent();
                intent.setClass(getActivity(), QRCodeActivity.class);
                startActivity(intent);
                break;

            case 11:
                intent = new Intent();
                intent.setClass(getActivity(), MemberGroupListActivity.class);
                startActivity(intent);
                break;

            case 12:
                intent = new Intent();
                intent.setClass(getActivity(), SignRecordActivity.class);
                startActivity(intent);
                break;

            case 13:
                // An empty domain shows a toast. A domain without http gets the http scheme in
                // front, while one already containing http, such as an https one, is kept as is.
                // The report path is appended and shown in the web view.
                if (!StorePrefs.getInstance().getStoreDomain().equals("")) {
                    String storeDomain = StorePrefs.getInstance().getStoreDomain();
                    if (!storeDomain.contains("http")) {
                        storeDomain = "http://" + storeDomain;
                    }
                    intent = new Intent();
                    intent.setClass(getActivity(), WebViewActivity.class);
                    intent.putExtra("title", "销售报表");
                    intent.putExtra("weburl", storeDomain
                            + "/index.php?m=Wap&c=Order&a=salesReport");
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "该店铺没配置 store_domain",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 14:
                // The warehouse item opens the stocktake screen.
                intent = new Intent(getActivity(), StocktakeMainActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Starts a full sync when the network is up and no sync is running. The spinner stays on until
     * the DownOrderData broadcast clears refreshing. Without a network the spinner stops at once.
     */
    @Override
    public void onRefresh() {
        boolean connected = NetworkUtil
                .checkNetworkAvailable((Context) getActivity());
        if (connected) {
            if (!refreshing) {
                refreshing = true;
                // Posts sync command 0 and requests the store record with no handler; results come
                // back only through the broadcasts statsReceiver listens for.
                XunXinBizApplication
                        .postSyncCommand(0);
                int storeId = StorePrefs.getInstance().getStoreId();
                new StoreHttpInterface(getActivity(), null, 0)
                        .requestStore(storeId);
            }
        } else {
            refreshing = false;
            refreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity used in initViews.
        getActivity().unregisterReceiver(statsReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show. The host is refreshed and the view scrolled back to the
        // top.
        if (null != mainCallback)
            mainCallback.refresh();
        // rootView is null if this runs before onCreateView, so the scroll is skipped then.
        if (rootView != null) {
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
            scrollView.smoothScrollTo(0, 0);
        }
    }
}
