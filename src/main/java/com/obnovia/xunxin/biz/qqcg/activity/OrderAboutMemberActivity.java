/*
 * Shows the orders linked to one member, whose name arrives in the "mname" intent extra. onCreate
 * reads that name first, then builds the title bar and the order list, because both use it. The
 * list is an OrderFragment that gets an OrderQuery with query type "2", the member name and an
 * empty order status, and is added to fragment_container. The back button finishes the activity.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import base.common.app.network.model.OrderQuery;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;

/**
 * 关于某成员的订单
 */
public class OrderAboutMemberActivity extends BaseActivity {
    private OrderFragment orderFragment;
    private String memberName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_nopay_activity);

        Intent intent = getIntent();
        // If the extra is absent, memberName is null and Java string concatenation turns the title
        // into "null的订单".
        memberName = intent.getStringExtra("mname");


        initTitleBar();
        initFragment();
        initReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initFragment() {
        orderFragment = new OrderFragment();
        // An empty status is passed here, so the list relies on the member query in queryParam.
        orderFragment.orderStatus = "";
        OrderQuery parm = new OrderQuery();
        // Query type "2" is set together with the member name. The object is assigned to the
        // fragment before the transaction commits, so it is in place when the fragment is
        // attached.
        parm.setQueryType("2");
        parm.setMemberName(memberName);
        orderFragment.queryParam =parm;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, orderFragment);
        transaction.commit();
    }

    private void initTitleBar() {
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle( memberName + "的订单", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderAboutMemberActivity.this.finish();
            }
        });
    }

    private void initReceiver() {
        // The receiver is created but never registered, and its check has no effect.
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.order.update.tab.count");
            }
        };
    }
}
