/*
 * Shows orders with status "8" in an OrderFragment under the title "已关闭订单", and keeps a count in
 * that title current. onCreate builds the title, adds the fragment, then registers a receiver for
 * the tab-count broadcast. When that broadcast carries order_status "8", its order_count is
 * appended to the title. Each onResume sends two order.read broadcasts, one per "newjid" value.
 * onDestroy unregisters the receiver.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;

public class OrderCloseNewActivity extends BaseActivity {
    private OrderFragment orderFragment;
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_nopay_activity);
        initTitleBar();
        initFragment();
        initReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver field is set only in initReceiver. Clearing it after unregistering means a
        // second pass skips the call, which avoids Android's IllegalArgumentException for an
        // unregistered receiver.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Two separate intents are sent because each carries a single "newjid" extra, one ending
        // in buyer3 and one in seller3. Both go out on every resume, including each return to this
        // screen.
        Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        intent.putExtra("newjid", "system_order_buyer3");
        sendBroadcast(intent);
        intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
        intent.putExtra("newjid", "system_order_seller3");
        sendBroadcast(intent);
    }

    private void initFragment() {
        orderFragment = new OrderFragment();
        orderFragment.orderStatus = "8";
        // Unlike the member screen, no query object is given, so the fragment gets only
        // orderStatus "8".
        orderFragment.queryParam = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, orderFragment);
        transaction.commit();
    }

    private void initTitleBar() {
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle("已关闭订单", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderCloseNewActivity.this.finish();
            }
        });
    }

    /**
     * For tabCount 3 the title becomes "已关闭订单 (3)". If getTitleBar returns null, the update is
     * skipped without error.
     */
    private void updateTitleCount(int tabCount) {
        TitleBar titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.setTitle("已关闭订单" + " (" + tabCount + ")", Color.rgb(255, 255, 255));
        }
    }

    private void initReceiver() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order.update.tab.count")) {
                    String status = intent.getStringExtra("order_status");
                    // A broadcast without "order_count" yields 0, which shows as "(0)".
                    int tabCount = intent.getIntExtra("order_count", 0);
                    // Calling equals on the literal means a missing status is ignored rather than
                    // throwing. Counts for every other status are dropped, because this screen
                    // lists only status "8".
                    if ("8".equals(status)) {
                        updateTitleCount(tabCount);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order.update.tab.count");
        // The instance is kept in statusReceiver so that onDestroy can unregister this same
        // object.
        registerReceiver(statusReceiver, filter);
    }
}
