/*
 * Shows the current shop's agents in a pull-to-refresh list that does not page, and reacts to
 * agent actions. The network requests report back through one static handler that holds the
 * activity weakly. The list reply rebuilds the shared agentList and switches the empty view. Each
 * other successful reply re-requests the list, and approve, reject and end replies also send an IM
 * notice to the supplier the adapter has selected. onCreate must set context before initViews,
 * because the first list request is built with it.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.SupplierAgentHttp;
import app.model2.SupplierAgentInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.NetworkUtil;
import app.util.MediaUtils;
import com.obnovia.srv.im.settings.AppSettings;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.AgentListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the agents of the current shop. Handler code 2 carries the list reply. Code 1 carries the
 * discount-change reply and reloads the list. Codes 3, 4 and 5 carry approve, reject and
 * end-cooperation replies; each reloads the list and notifies the agent.
 */
public class AgentActivity extends BaseActivity2 implements
        XListView.XListViewListener {

    public LinearLayout loadingLayout;

    private XListView agentListView;

    private AgentListAdapter agentAdapter;

    private List<SupplierAgentInfo> agentList;

    private Context context;

    private AgentHandler handler = new AgentHandler(this);

    /**
     * Static with a WeakReference, so queued replies do not keep a finished activity reachable;
     * once the activity is collected, handleMessage drops every message.
     */
    static class AgentHandler extends Handler {

        WeakReference<AgentActivity> activityRef;

        AgentHandler(AgentActivity activity) {
            activityRef = new WeakReference<AgentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AgentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Hidden for every reply before the switch; the cases that start another list request
            // show it again so the spinner covers the reload.
            activity.loadingLayout.setVisibility(View.GONE);

            // Senders must put an HttpResult under "result"; codes 1 to 5 all read it without a
            // null check.
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");

            switch (msg.what) {

                case 1:
                    // The alliance price (discount) change: reloaded so the rows carry the new discount.
                    if (result.isSuccess()) {
                        activity.loadingLayout.setVisibility(View.VISIBLE);
                        new SupplierAgentHttp(activity, activity.handler, 2).syncAgent();
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:

                    if (result.isSuccess()) {

                        JSONObject responseObj = null;

                        responseObj = result.getJson();

                        // When "datas" is null or missing, nothing below runs: the old rows and
                        // the empty view stay as they were.
                        if (!responseObj.isNull("datas")) {
                            try {

                                // Cleared before parsing, so a JSONException part way through
                                // leaves only the rows parsed before the bad element.
                                activity.agentList.clear();

                                JSONArray dataArray = responseObj
                                        .getJSONArray("datas");

                                if (dataArray.length() > 0) {
                                    for (int j = 0; j < dataArray.length(); j++) {
                                        SupplierAgentInfo agent = new SupplierAgentInfo(
                                                (JSONObject) dataArray
                                                        .get(j));
                                        activity.agentList.add(agent);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            activity.agentAdapter.setAgents(activity.agentList);
                            activity.agentAdapter.notifyDataSetChanged();
                            // The empty view follows the parsed count, so a reply with an empty
                            // "datas" array shows it.
                            if (activity.agentList.size() == 0) {
                                activity.noDataView.setVisibility(View.VISIBLE);
                            } else {
                                activity.noDataView.setVisibility(View.GONE);
                            }

                            return;
                        }
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 3:
                    if (result.isSuccess()) {
                        activity.loadingLayout.setVisibility(View.VISIBLE);

                        SupplierAgentHttp getAgentByShopCommand = new SupplierAgentHttp(
                                activity, activity.handler, 2);
                        getAgentByShopCommand.syncAgent();

                        // The notice goes out while the reload is still pending; it uses the
                        // supplier id the adapter holds at the time this reply is handled.
                        activity.sendNotice(activity.agentAdapter.getSelectedSupplierId(), "供应商［"
                                + StorePrefs.getInstance().getStoreName() + "］通过了您的申请");
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 4:
                    if (result.isSuccess()) {
                        activity.loadingLayout.setVisibility(View.VISIBLE);
                        SupplierAgentHttp getAgentByShopCommand = new SupplierAgentHttp(
                                activity, activity.handler, 2);
                        getAgentByShopCommand.syncAgent();

                        activity.sendNotice(activity.agentAdapter.getSelectedSupplierId(), "供应商［"
                                + StorePrefs.getInstance().getStoreName() + "］拒绝了您的申请");
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;

                case 5:
                    if (result.isSuccess()) {
                        activity.loadingLayout.setVisibility(View.VISIBLE);
                        SupplierAgentHttp getAgentByShopCommand = new SupplierAgentHttp(
                                activity, activity.handler, 2);
                        getAgentByShopCommand.syncAgent();

                        activity.sendNotice(activity.agentAdapter.getSelectedSupplierId(), "供应商［"
                                + StorePrefs.getInstance().getStoreName() + "］取消了和您的合作关系");
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                default:
                    break;

            }

        }
    }

    private TextView noDataView;

    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("我的代理商", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgentActivity.this.finish();
            }
        });
    }

    private void initViews() {

        this.loadingLayout = getLoadingLayout();

        agentList = new ArrayList<SupplierAgentInfo>();
        // The adapter gets this same handler, so replies to requests it starts arrive in
        // handleMessage above.
        agentAdapter = new AgentListAdapter(this, handler);
        agentAdapter.setAgents(agentList);
        agentListView = (XListView) findViewById(R.id.unionstore_list);
        agentListView.setAdapter(agentAdapter);
        agentListView.setXListViewListener(this);
        // Paging is off, so onLoadMore only resets the list header and footer.
        agentListView.setPullLoadEnable(false);
        noDataView = (TextView) findViewById(R.id.no_ad_data);


        // Without a network the first request is skipped; the loading layout stays hidden and the
        // list stays empty until a pull-to-refresh succeeds.
        if (NetworkUtil.checkNetworkAvailable(context)) {
            loadingLayout.setVisibility(View.VISIBLE);
            SupplierAgentHttp getAgentByShopCommand = new SupplierAgentHttp(
                    context, handler, 2);
            getAgentByShopCommand.syncAgent();
        }
    }

    @Override
    public void onLoadMore() {
        this.stopLoadStatus();
    }

    /**
     * Builds a one-off notice message with a fresh session id and the shop's id, name and the
     * logged-in user name, then hands it to the application to send.
     */
    public void sendNotice(String supplierId, String topicText) {
        // 发送通知
        ImMessage bizMsg = new ImMessage();
        bizMsg.setExternalData(topicText);
        bizMsg.setType(22);
        bizMsg.setDirection(1);
        bizMsg.setTimestamp(System.currentTimeMillis());
        bizMsg.setSendState(4);
        bizMsg.setSessionId(MediaUtils.generateUuid());
        bizMsg.setText("[通知]");
        bizMsg.setSenderType(BizMessageBody.SenderType.seller);
        bizMsg.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
        bizMsg.setSenderName(AppSettings.getInstance().getUsername());
        bizMsg.setStoreName(StorePrefs.getInstance().getStoreName());
        try {
            // When the IM service is absent the notice is dropped silently; any exception while
            // sending is printed and not rethrown.
            if (XunXinBizApplication.getInstance().getImService() != null) {
                // Concatenation with "" turns a null supplierId into the text "null" instead of
                // throwing.
                bizMsg.setToUser(supplierId + "");
                XunXinBizApplication.getInstance().sendChatMessage(
                        bizMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends both the pull-down and load-more animations and stamps the header with the current
     * time.
     */
    public void stopLoadStatus() {
        agentListView.stopRefresh();
        agentListView.stopLoadMore();

        // "HH" is a 24-hour hour, so 15:05 shows as 15:05.
        String str = DateUtil.formatNow("yy-MM-dd  HH:mm:ss");
        agentListView.setRefreshTime(str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_activity);
        XunXinBizApplication.getInstance().clearNotification();
        context = this;

        initTitleBar();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {

        // Does not show the loading layout: the reply comes back as code 2 and refreshes rows in
        // place.
        if (NetworkUtil.checkNetworkAvailable(context)) {
            SupplierAgentHttp getAgentByShopCommand = new SupplierAgentHttp(
                    context, handler, 2);
            getAgentByShopCommand.syncAgent();
        }
        // Called at once, so the pull indicator stops before the reply arrives, with or without a
        // network.
        stopLoadStatus();
    }

}
