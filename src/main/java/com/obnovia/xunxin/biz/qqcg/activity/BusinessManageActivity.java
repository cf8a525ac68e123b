/*
 * Shows the businesses stored in BusinessDao in a list, loading them with an AsyncTask at creation
 * and again whenever the refresh broadcast arrives, which BusinessAddOrEditActivity sends after a
 * successful save. Tapping a row opens BusinessAddOrEditActivity in edit mode with that item, and
 * the title-bar button opens it in add mode. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.BusinessAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.db.dao.BusinessDao;
import app.model2.StoreItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BusinessManageActivity extends BaseActivity2 {

    private Context context;
    private ListView listView;
    private View loadingView;
    private BusinessAdapter adapter;
    /**
     * Starts empty and is replaced as a whole by each finished load, so the click check below
     * works before the first load completes.
     */
    private List<StoreItem> businesses = new ArrayList<StoreItem>();
    private IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_manage_activity);
        listView = (ListView) findViewById(R.id.list_view);

        context = this;
        filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshbusinesslist");
        // Registered for the whole lifetime of the activity, so saves made in the edit screen
        // reload this list even while it is in the background.
        context.registerReceiver(refreshReceiver, filter);
        loadingView = findViewById(R.id.loading_layout);

        // Shown only for the first load; later refresh loads hide it again when they finish, but
        // never show it.
        loadingView.setVisibility(View.VISIBLE);
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("业务扩展", Color.rgb(255, 255, 255));

        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusinessManageActivity.this.finish();
            }
        });

        titleBar.setRightButton("增加业务", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, BusinessAddOrEditActivity.class);
                startActivity(intent);
            }
        });

        adapter = new BusinessAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> view, View v, int postion, long id) {
                // The position is checked against the list last loaded, so a click on a row beyond
                // it opens nothing.
                if (businesses.size() > postion) {
                    Intent intent = new Intent();
                    intent.setClass(context, BusinessAddOrEditActivity.class);
                    // open_type 1 puts the edit screen into edit mode and makes it read the item
                    // from "BusinessBean".
                    intent.putExtra("open_type", 1);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BusinessBean", (Serializable) businesses.get(postion));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

        });

        // The string argument is not read by doInBackground.
        new LoadBusinessTask().execute("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(refreshReceiver);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshbusinesslist")) {
                new LoadBusinessTask().execute("");
            }
        }

    };

    private class LoadBusinessTask extends AsyncTask<String, String, List<StoreItem>> {

        @Override
        protected List<StoreItem> doInBackground(String... params) {
            // The list is loaded on the background thread and assigned to the field on the main
            // thread in onPostExecute, together with the adapter.
            return BusinessDao.getInstance().getBusinesses();
        }

        @Override
        protected void onPostExecute(List<StoreItem> result) {
            // The field and the adapter get the same list, which keeps click positions lined up
            // with the rows shown.
            businesses = result;
            adapter.setBusinesses(result);
            adapter.notifyDataSetChanged();
            loadingView.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

}
