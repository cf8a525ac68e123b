/*
 * Lists the promotions a store can join. onCreate starts an ActiveRuleSync request with message
 * code 0 and then builds the views. The handler parses the reply's "datas" array into
 * PromotionRule objects, appends them to ruleList and hands that list to the adapter. Tapping a
 * row passes the matching rule to ActiveRuleActivity under the "mActiveType" key.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.model2.PromotionRule;
import app.net.ActiveRuleSync;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.RuleListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 活动列表界面 */
public class ActiveRuleListActivity extends BaseActivity2 {
	private ListView listView;
	private RuleListAdapter adapter;
    /**
     * Holds the parsed rules in row order; the adapter is given this same list, so a click
     * position indexes it directly.
     */
    private List<PromotionRule> ruleList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activerule_listactivity);
        // Created before the request starts, because the handler appends to it.
        ruleList =  new ArrayList<PromotionRule>();

        // The reply comes back through handler with what 0, which uses ruleList and the adapter
        // created in initViews.
        new ActiveRuleSync(ActiveRuleListActivity.this, handler, 0).requestActiveRules();

		initTitleBar();
		initViews();
		initData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

    /** init titleBar */
    private void initTitleBar() {
        TitleBar2 mTitleBar = getTitleBar();
        mTitleBar.setTitle("活动报名",Color.rgb(255,255, 255));
        mTitleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActiveRuleListActivity.this.finish();
            }
        });
    }

	/** init Views */
	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);

		adapter = new RuleListAdapter(ActiveRuleListActivity.this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PromotionRule pro = ruleList.get(position);

				Intent intent = new Intent();
				// The cast requires PromotionRule to be Serializable; ActiveRuleActivity reads it
				// back with getSerializableExtra under the same key.
				intent.putExtra("mActiveType", (Serializable) pro);
				intent.setClass(ActiveRuleListActivity.this, ActiveRuleActivity.class);
				startActivity(intent);
			}
		});

	}

	/** init datas */
	private void initData() {

	}

	/** 广播接收器 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
		}
	};

	/** handler */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This is read before the code check, so every message is expected to carry an
			// HttpResult under "result".
			HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");
			if (msg.what == 0) {
                if (httpResult.isSuccess()) {
                    try {
                        JSONObject json = httpResult.getJson();
                        // A missing or null "datas" field ends handling silently and leaves the
                        // list and adapter as they were.
                        if(json.isNull("datas"))
                            return;
                        JSONArray jsonArray = json.getJSONArray("datas");

                        // Each array element becomes one PromotionRule, appended to ruleList in
                        // array order after any rules already there.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            PromotionRule pro = new PromotionRule(object);
                            ruleList.add(pro);
                        }

                        adapter.setRules(ruleList);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A JSONException from the parsing above skips the adapter update and
                        // shows a local error toast; rules appended before the failure stay in
                        // ruleList.
                        e.printStackTrace();
                        Toast.makeText(ActiveRuleListActivity.this, "本地操作异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                   Toast.makeText(ActiveRuleListActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
				return;
			}
		}
	};

}
