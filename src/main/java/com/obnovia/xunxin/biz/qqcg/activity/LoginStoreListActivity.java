/*
 * Shows the store choices passed in after login and logs into the one the user taps. The CodeLabel
 * list comes in through the "storelist" extra, and its labels fill a plain ArrayAdapter. A tap
 * saves the store code in appSettings and calls requestStore with that code and the user id. A
 * reply with what 100 opens MainActivity on success and finishes this screen; a failure is only
 * logged.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.model2.CodeLabel;
import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;

import java.util.List;

/**
 * 选择店铺列表页
 */
public class LoginStoreListActivity extends BaseActivity implements View.OnClickListener {

    private List<CodeLabel> stores = null;
    private ListView storeListView;

    @SuppressWarnings("unchecked")
    private void initStoreList() {
        // The caller must supply this extra, because stores.size() is called right below.
        stores = (List<CodeLabel>) getIntent().getSerializableExtra("storelist");
        storeListView = (ListView) findViewById(R.id.store_list);

        ArrayAdapter<String> leftAdapter = new ArrayAdapter<String>(LoginStoreListActivity.this,
                android.R.layout.simple_list_item_1);
        // Adapter rows are added in list order, so a clicked position indexes stores directly.
        for (int i = 0; i < stores.size(); ++i) {
            leftAdapter.add(stores.get(i).label);
        }
        storeListView.setAdapter(leftAdapter);
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The store id is saved before the request is made, so it stays stored even if the
                // request then fails.
                appSettings.setStoreId((stores.get(position)).code);
                appSettings.savePrefs();
                LoginHttpInterface loginHttpInterface = new LoginHttpInterface(LoginStoreListActivity.this,
                        handler, 100);
                loginHttpInterface.requestStore(String.valueOf(stores.get(position).code),
                        String.valueOf(appSettings.getUserId()));
            }

        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {// 登录成功
                        openMainActivity();
                    } else {
                        LogUtil.errorPair("LoginStoreListActivity", "login error:" + result.getCode() + ", desc:"
                                + result.getMessage());
                    }
                    break;
            }
        }
    };

    private void openMainActivity() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(LoginStoreListActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // A fast repeat tap returns before the log line.
                if (MediaUtils.isDoubleTap())
                    return;
                LogUtil.info("LoginActivity 点击登录按钮");
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_storelist_activity);
        getTitleBar().setTitle("商城选择", Color.WHITE);
        initStoreList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
