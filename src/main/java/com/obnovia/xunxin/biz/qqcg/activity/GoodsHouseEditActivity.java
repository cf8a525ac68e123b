/*
 * Shows the goods list staged in GoodsHouseActivity.pendingGoods for bulk pricing and ends with a
 * result for the caller. The list reference is taken as is, with no copy, so any change made to
 * those items here is seen by the caller. Both exits return RESULT_OK, and the caller tells them
 * apart by the "result" extra: "back" from the back button, or "ok" from the finish button, which
 * is allowed only when no item has a zero price.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.model2.Goods2;
import app.util.MediaUtils;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsHouseEditAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

/**
 * 商品批量定价
 */
public class GoodsHouseEditActivity extends BaseActivity2 {
    private Context context;
    private ListView listView;

    private List<Goods2> goodsList;

    private GoodsHouseEditAdapter adapter;

    /**
     * Depends on initListView having created the adapter, so it must run after it.
     */
    private void refreshList() {
        adapter.setItems(goodsList);
        adapter.notifyDataSetChanged();
    }

    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("批量定价", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.hideKeyboard(GoodsHouseEditActivity.this);
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                // The back button also reports RESULT_OK; only this "back" string distinguishes it
                // from a completed edit.
                bundle.putString("result", "back");
                returnIntent.putExtras(bundle);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        titleBar.setRightButton(" 完成   ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.hideKeyboard(GoodsHouseEditActivity.this);
                boolean isZero = false;
                // Stops at the first item whose price is exactly 0; one such item blocks the
                // submit and keeps the screen open. An empty list passes and returns "ok".
                for (int i = 0; i < goodsList.size(); i++) {
                    if (goodsList.get(i).goodsPrice == 0) {
                        isZero = true;
                        break;
                    }
                }

                if (isZero) {
                    Toast.makeText(context, "有商品价格为0，不能批量提交！", Toast.LENGTH_LONG).show();
                } else {
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", "ok");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setVisibility(View.VISIBLE);

        adapter = new GoodsHouseEditAdapter(context);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        context = this;

        // Read before the list is set up so that refreshList can hand this same list to the
        // adapter.
        goodsList = GoodsHouseActivity.pendingGoods;
        initTitleBar();
        initListView();
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
