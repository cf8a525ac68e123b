/*
 * Lets the user pick one stock batch for a goods line that the caller hands over through a static
 * field rather than the Intent. The start method stores that line and launches the screen with a
 * type. Type 1 fetches every batch from the server, preselects the matching one and sorts the
 * list; any other type shows the line's own batch. Tapping a row copies its batch and dgbId into
 * that same goods object and closes the screen, so the caller sees the choice on its own instance.
 * The static reference is cleared once the screen finishes.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.result.HttpResult;
import app.net.ErpApi;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.BatchSelectAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.model.StockBatch;
import com.obnovia.stocktake.model.StocktakeRecord2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsBatchSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Backs the adapter and is indexed by selectItem; the result handler replaces this field with
     * a new sorted list instead of filling it in place.
     */
    private List<StockBatch> batchList = new ArrayList<StockBatch>();

    private RecyclerView recyclerView;
    private BatchSelectAdapter adapter;

    private RelativeLayout backButton;

    /**
     * Must be set by start before onCreate runs; if it is null, onCreate finishes at once and
     * shows nothing.
     */
    private static StocktakeRecord2 goods;

    public static void start(Context context, StocktakeRecord2 goods, int type, String orderTypeText) {
        GoodsBatchSelectActivity.goods = goods;
        Intent intent = new Intent(context, GoodsBatchSelectActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("order_type_text", orderTypeText);
        context.startActivity(intent);
    }

    /**
     * Clears every checked flag before setting one, so exactly one row stays checked; i must be a
     * valid index into batchList.
     */
    private void selectItem(int i) {
        Iterator<StockBatch> iterator = batchList.iterator();
        while (iterator.hasNext()) {
            iterator.next().checked = false;
        }
        batchList.get(i).checked = true;
        // Writes the choice back into the shared goods line before the screen finishes.
        goods.batch = batchList.get(i).batch;
        goods.dgbId = batchList.get(i).dgbId;
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts expired batches (nonzero overdueDays) first, with larger overdueDays first, then
     * unexpired batches by ascending surplusDays. For example, overdue 5, overdue 2, surplus 3 and
     * surplus 10 sort in that order.
     */
    public class GoodsSortComparator implements Comparator<StockBatch> {
        // 按照延误时间|临期排列
        @Override
        public int compare(StockBatch arg0, StockBatch arg1) {
            if (arg0.overdueDays != 0 && arg1.overdueDays != 0) {
                // 都是过期商品
                if (arg1.overdueDays - arg0.overdueDays > 0) {
                    return 1;
                } else if (arg1.overdueDays - arg0.overdueDays < 0) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                if (arg0.overdueDays == 0 && arg1.overdueDays != 0) {
                    // 商品1不过期、商品2过期
                    return 1;
                } else if (arg0.overdueDays != 0 && arg1.overdueDays == 0) {
                    // 商品1过期、商品2不过期
                    return -1;
                } else if (arg0.overdueDays == 0 && arg1.overdueDays == 0) {
                    // 都不过期, 按临期排序.
                    if (arg0.surplusDays - arg1.surplusDays > 0) {
                        return 1;
                    } else if (arg0.surplusDays - arg1.surplusDays < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        }
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BatchSelectAdapter(this, 1);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                // Ignores clicks on positions past the adapter's item count.
                if (adapter.getItems().size() > position) {
                    selectItem(position);
                    // Finishing right after selectItem is safe because the choice is already
                    // written into goods.
                    GoodsBatchSelectActivity.this.finish();
                }
            }
        });
        adapter.setData(batchList);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (goods == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_goods_batch_select);
        // A missing extra gives 0, which takes the single-batch path below.
        int type = getIntent().getIntExtra("type", 0);
        String orderText = getIntent().getStringExtra("order_type_text");

        initViews();
        // Type 1 loads every batch of the goods from the server; any other type shows only the
        // batch already held in the goods line, marked as selected.
        if (type == 1) {
            // The server answer arrives later, on resultHandler, and fills the list there.
            ErpApi api = new ErpApi(this, resultHandler, 0);
            api.batchTrackGoods(goods.goodsId, goods.specId, goods.depotId);
        } else {
            StockBatch batch = new StockBatch();
            batch.batch = goods.batch;
            batch.dgbId = goods.dgbId;
            batch.surplusDays = goods.surplusDays;
            if (!TextUtils.isEmpty(goods.goodsNum)) {
                // Storage is set only when goodsNum has text; Double.valueOf throws
                // NumberFormatException on text that is not a number.
                batch.storage = Double.valueOf(goods.goodsNum);
            }
            batch.checked = true;
            batchList.clear();
            batchList.add(batch);
            adapter.setData(batchList);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Expects the HttpResult to be serialized in the message bundle under the key
            // "result".
            Bundle bd = msg.getData();
            HttpResult result = (HttpResult) bd
                    .getSerializable("result");
            if (result.isSuccess()) {
                // Builds a local list and swaps it in only after parsing and sorting succeed, so a
                // JSON exception leaves the previous list on screen.
                List<StockBatch> batchList = new ArrayList<StockBatch>();
                JSONObject obj = result.getJson();
                try {
                    JSONObject datas = obj.getJSONObject("datas");
                    // A null or missing "list" gives an empty list, which is still sorted and
                    // shown.
                    if (!datas.isNull("list")) {
                        JSONArray batchJsonArray = datas.getJSONArray("list");
                        for (int i = 0; i < batchJsonArray.length(); ++i) {
                            StockBatch batch = new StockBatch(batchJsonArray.getJSONObject(i));
                            // Preselects the batch whose number matches the goods line's, ignoring
                            // case.
                            if (batch.batch.equalsIgnoreCase(goods.batch)) {
                                batch.checked = true;
                            }
                            batchList.add(batch);
                        }
                    }
                    Collections.sort(batchList, new GoodsSortComparator());
                    GoodsBatchSelectActivity.this.batchList = batchList;
                    adapter.setData(batchList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // On failure the server message is shown and the current list stays as it was.
                Toast.makeText(GoodsBatchSelectActivity.this,
                        result.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static reference once this screen closes, not on a rotation.
        if (goods != null && isFinishing()) {
            goods = null;
        }
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the base class behaviour.
        super.onResume();
    }

}
