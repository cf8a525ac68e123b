/*
 * Lists stock-take items passed in through a static list and lets the user pick exactly one,
 * recording the choice by setting isChecked on those same item objects. start stores the list and
 * pre-checks its first entry, and onCreate then binds that list to the adapter. A tap on any row
 * closes the page. onDestroy drops the static reference once the activity is finishing.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.GoodsSelectAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.model.StocktakeItem;

import java.util.ArrayList;
import java.util.List;

public class GoodsSelectActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backButton;

    private RecyclerView goodsRecyclerView;
    private GoodsSelectAdapter goodsSelectAdapter;
    /**
     * Set only by start and cleared in onDestroy; it is the caller's own list, not a copy.
     */
    private static List<StocktakeItem> goodsList;
    private List<StocktakeItem> displaysList = new ArrayList();

    public static void start(Context context, List<StocktakeItem> items) {
        goodsList = items;
        // get(0) fails on an empty list, so callers must pass at least one item.
        goodsList.get(0).isChecked = true;
        Intent intent = new Intent(context, GoodsSelectActivity.class);
        context.startActivity(intent);
    }

    private void selectItem(int position) {
        if (goodsList == null) {
            return;
        }
        // Single selection: the tapped index becomes true and every other item false. For example,
        // position 2 of four items leaves only the third item checked.
        for (int i = 0; i < goodsList.size(); i++) {
            goodsList.get(i).isChecked = position == i ? true : false;
        }
        goodsSelectAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);

        goodsRecyclerView = (RecyclerView) this.findViewById(IdResources.recycle_view);
        LinearLayoutManager managerGoods = new LinearLayoutManager(this);
        managerGoods.setOrientation(LinearLayoutManager.VERTICAL);
        goodsRecyclerView.setLayoutManager(managerGoods);
        goodsSelectAdapter = new GoodsSelectAdapter(this);
        goodsRecyclerView.setAdapter(goodsSelectAdapter);
        goodsSelectAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                // An out-of-range position skips the selection, but the page still closes.
                if (goodsSelectAdapter.getItems().size() > position) {
                    selectItem(position);
                }

                finish();
            }
        });

        goodsSelectAdapter.setItems(goodsList);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.back_bt) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_select);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when finishing, so an instance recreated after a configuration change still
        // finds the list in onCreate.
        if (goodsList != null && isFinishing()) {
            goodsList = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
