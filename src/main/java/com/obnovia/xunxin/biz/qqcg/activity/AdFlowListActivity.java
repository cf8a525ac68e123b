/*
 * Shows the current store's ad-flow records, totals their commission into an income label, and
 * lets the user request a withdrawal of that income. onCreate builds the title bar and views, then
 * starts two AsyncTasks: one reads the point settings into adPoint and updates the frozen label,
 * the other loads the records from the DAO and fills the list and the total. A broadcast receiver
 * re-runs these loads for two refresh actions, and pull-to-refresh only posts sync command 16 when
 * the network is up. A withdrawal request reports back through StatisticHandler, which hides the
 * progress view and shows a toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.AdFlow;
import app.model2.AdPointPrefs;
import app.db.dao.AdlmDao;
import app.broadcast.StorePrefs;
import app.net.IncomeHttpInterface;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.NetworkUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.AdFlowAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 广告流量列表，显示佣金收入并支持提现
 */
public class AdFlowListActivity extends BaseActivity2 implements XListView.XListViewListener {
    /**
     * Set to this activity in onCreate before any task, click or receiver can run, and later used
     * to unregister the receiver.
     */
    private android.content.Context activityContext;
    private XListView listView;
    private AdFlowAdapter adapter;
    /**
     * Written by AdFlowLoadTask on its background thread and read by its onPostExecute on the UI
     * thread.
     */
    private List<AdFlow> adFlowList;
    /**
     * Built by string concatenation, so a numeric store id of 42 becomes "42"; this is the key
     * passed to getAdFlowsByStoreId.
     */
    private String userId;
    private TextView emptyView;
    private TextView incomeText, frozenText;
    /**
     * Captured from the layout in initViews so onPostExecute can restore the label's original text
     * and colours when the account is not frozen.
     */
    private CharSequence frozenDefaultText;
    private android.content.res.ColorStateList frozenDefaultColors;
    /**
     * Null until the first AdPointLoadTask has run doInBackground; the settings button and the
     * withdrawal click both read it.
     */
    private AdPointPrefs adPoint;
    /**
     * Two fixed decimals, so 12.5 becomes "12.50" and 0 becomes "0.00".
     */
    private DecimalFormat currencyFormat = new DecimalFormat("0.00");
    private RelativeLayout rlTixian;
    public LinearLayout progressView;
    //使用静态的handler，对于外部类的引用使用弱引用，可以避免内存泄漏
    private StatisticHandler handler = new StatisticHandler(this);

    //创建广播接收器对象
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The ad-flow action reloads both the points and the list, while the point action
            // reloads only the points.
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow")) {
                loadAdFlow();
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint")) {
                loadAdPoint();
            }
        }
    };

    /**
     * Starts two independent tasks, and neither waits for the other, so the frozen label and the
     * list may update in either order.
     */
    private void loadAdFlow() {
        loadAdPoint();
        new AdFlowLoadTask().execute(0);
    }

    private void setupTitleBar() {
        // 标题栏
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("赚取佣金", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdFlowListActivity.this.finish();
                    }
                });
        titleBar.setRightButton("   设置  ",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // Sends the adPoint object held at the time of the tap as the
                        // "AdPointBean" extra.
                        bundle.putSerializable("AdPointBean", adPoint);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(activityContext, AdPointSetActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void initViews() {
        progressView = getLoadingLayout();
        TextView currency = (TextView) findViewById(R.id.exchangedetail_tv);
        currency.setText("收入(" + StorePrefs.getInstance().getCurrencyUnit() + ")");
        incomeText = (TextView) findViewById(R.id.tixian_tv);
        rlTixian = (RelativeLayout) findViewById(R.id.tixian_rl);
        rlTixian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the amount back from the income label, which AdFlowLoadTask fills with
                // calculateTotal output or "0.00".
                double income = Double.parseDouble(incomeText.getText()
                        .toString());

                if (income > 0) {
                    // State "2" is the same value that makes AdPointLoadTask show the frozen
                    // label, so a frozen account is refused before any request is sent.
                    if (adPoint.state.equalsIgnoreCase("2")) {
                        Toast.makeText(activityContext, "佣金被冻结", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // The progress view stays visible until StatisticHandler receives the reply
                    // and hides it.
                    progressView.setVisibility(View.VISIBLE);
                    // 发起收入提现
                    IncomeHttpInterface pi = new IncomeHttpInterface(
                            activityContext, handler, 0);
                    pi.companyPayDefault(1, 2);
                } else {
                    Toast.makeText(activityContext, "金额为0，无法提现", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        // The default text and colours must be read here, before any AdPointLoadTask overwrites
        // them.
        frozenText = (TextView) findViewById(R.id.dongjie_tv);
        frozenDefaultText = frozenText.getText();
        frozenDefaultColors = frozenText.getTextColors();
        adapter = new AdFlowAdapter(this);
        listView = (XListView) findViewById(R.id.ad_flow_list);

        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Loading more is disabled; onLoadMore only stops the indicators, because the whole list
        // is read in one query.
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        emptyView = (TextView) findViewById(R.id.no_ad_data);
    }


    /**
     * Adds the commission of entries whose state is 1 and skips the others; for states 1, 0, 1
     * with commissions 2.5, 4, 1.25 the result is "3.75", and an empty list gives "0.00".
     */
    public String calculateTotal(List<AdFlow> adFlowList) {
        Double total = 0.0;
        for (int i = 0; i < adFlowList.size(); i++) {
            if (adFlowList.get(i).state == 1) {
                total += adFlowList.get(i).commission;
            }
        }
        return currencyFormat.format(total);
    }

    @Override
    public void onLoadMore() {
        finishRefresh();
    }

    public class AdPointLoadTask extends AsyncTask<Integer, Integer, AdPointPrefs> {

        @Override
        protected AdPointPrefs doInBackground(Integer... arg0) {
            // Assigns the field as well as returning it, so later clicks see the newly loaded
            // settings.
            adPoint = new AdPointPrefs(activityContext);
            return adPoint;
        }

        @Override
        protected void onPostExecute(AdPointPrefs adPoint) {
            super.onPostExecute(adPoint);
            // The frozen label is set while frozen and restored to its layout defaults otherwise.
            if (adPoint.state.equalsIgnoreCase("2")) {
                //被冻结
                frozenText.setText("已被冻结");
                frozenText.setTextColor(Color.rgb(164, 1, 1));
            } else {
                frozenText.setText(frozenDefaultText);
                frozenText.setTextColor(frozenDefaultColors);
            }
        }
    }

    public class AdFlowLoadTask extends AsyncTask<Integer, Integer, List<AdFlow>> {

        @Override
        protected List<AdFlow> doInBackground(Integer... arg0) {
            // Reads the records for this store in the background and also stores them in the
            // activity field.
            adFlowList = AdlmDao.getInstance()
                    .getAdFlowsByStoreId(userId);
            return adFlowList;
        }

        @Override
        protected void onPostExecute(List<AdFlow> adFlowList) {
            super.onPostExecute(adFlowList);
            // The adapter receives the activity field, which holds the same list as the parameter,
            // and its count is set by hand next to the items.
            adapter.setItems(AdFlowListActivity.this.adFlowList);
            adapter.count = adFlowList.size();
            adapter.notifyDataSetChanged();
            // A non-empty list shows the records and their commission total; otherwise the empty
            // message replaces the list and the income is reset to zero.
            if (AdFlowListActivity.this.adFlowList != null && AdFlowListActivity.this.adFlowList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                incomeText.setText(calculateTotal(AdFlowListActivity.this.adFlowList));
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyView.setText("暂无广告流量数据");
                incomeText.setText("0.00");
            }
        }
    }

    protected void loadAdPoint() {
        new AdPointLoadTask().execute(0);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_flow_list_activity);
        // The sync service is started before any sync command is posted later in this method or by
        // refresh.
        XunXinBizApplication.getInstance().startSyncService();
        activityContext = this;
        userId = StorePrefs.getInstance().getStoreId() + "";
        setupTitleBar();
        // Views must exist before loadAdFlow, because both tasks write to them in onPostExecute.
        initViews();
        loadAdFlow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint");
        // Paired with the unregister call in onDestroy, so this receiver is registered once for
        // the activity's lifetime.
        this.registerReceiver(refreshReceiver, intentFilter);

        // The initial sync runs only with a network; without one the screen shows just the locally
        // stored data.
        if (NetworkUtil.checkNetworkAvailable(activityContext)) {
            XunXinBizApplication
                    .postSyncCommand(16);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // activityContext is this activity, so this removes the receiver registered in onCreate.
        activityContext.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onRefresh() {
        if (NetworkUtil.checkNetworkAvailable(activityContext)) {
            XunXinBizApplication
                    .postSyncCommand(16);
        }
        // The refresh indicator is stopped whether or not the network check passes.
        finishRefresh();
    }

    public void finishRefresh() {
        // Shared by refresh and load-more; it stops both indicators and stamps the current time as
        // two-digit year, month and day, two spaces, then hours, minutes and seconds.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
    }

    /**
     * 静态Handler，防止内存泄漏
     */
    static class StatisticHandler extends Handler {
        /**
         * Holding the activity weakly lets it be collected while a withdrawal request is still
         * pending.
         */
        WeakReference<AdFlowListActivity> activity;

        StatisticHandler(AdFlowListActivity context) {
            activity = new WeakReference<AdFlowListActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            AdFlowListActivity theActivity = activity.get();
            // The reply is dropped if the activity has already been collected.
            if (theActivity == null) {
                return;
            }
            // Runs for every message, before the switch, so the progress view is hidden even for
            // codes the switch does not handle.
            theActivity.progressView.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    android.os.Bundle data = msg.getData();
                    HttpResult result = (HttpResult) data
                            .getSerializable("result");
                    // On success sync command 16 is posted so the records and total refresh; on
                    // failure, the account-not-linked message gets a longer toast with setup
                    // guidance, and any other server message is shown as it is.
                    if (result.isSuccess()) {
                        Toast.makeText(theActivity.activityContext, "提现成功，正在更新数据！", Toast.LENGTH_SHORT)
                                .show();
                        XunXinBizApplication
                                .postSyncCommand(16);
                    } else {
                        if (result.message.equalsIgnoreCase("您暂未绑定微信账号")) {
                            Toast.makeText(theActivity.activityContext,
                                    "您还没有绑定微信，无法提现，请移步“工作台”－>“收入提现”绑定微信", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(theActivity.activityContext,
                                    result.message, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
            }
        }
    }
}
