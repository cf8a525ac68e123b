/*
 * Screen for counting one goods item batch by batch. It lists currentGoods.batchList in a
 * RecyclerView: tapping a row opens BatchEditPopup, long-pressing a row with an empty dgbId asks
 * before deleting it, and the add button appends a new StockBatch and opens it for editing. The
 * item and the unit choice come through static fields that start() sets before launching, not
 * through intent extras, and onCreate finishes at once if no item was set. Edits change the shared
 * StocktakeItem in place, and every popup callback calls adapter.setData to redraw.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.BatchAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.model.StockBatch;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.popup.BatchEditPopup;
import com.obnovia.stocktake.popup.EditConfirmPopup;

import java.util.ArrayList;

public class BatchPanDianActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so start() can pass the object to onCreate without serialising it. The caller's own
     * instance is the one edited, so the caller sees the changes after finish().
     */
    private static StocktakeItem currentGoods;
    /**
     * -1 means no unit was chosen. The value goes unchanged to the adapter and to BatchEditPopup.
     */
    private static int unitIndex = -1;
    private static String unitName;
    private RelativeLayout backButton;
    private RecyclerView recyclerView;
    private BatchAdapter adapter;
    /**
     * Resets unitIndex to -1 and unitName so values from an earlier four-argument launch
     * don't carry over. With -1 the unit split in onCreate is skipped.
     */
    public static void start(Context context, StocktakeItem goods){
        currentGoods = goods;
        unitIndex = -1;
        unitName = "";
        Intent intent = new Intent(context, BatchPanDianActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context, StocktakeItem goods, int unitIndex, String unitName){
        currentGoods = goods;
        BatchPanDianActivity.unitIndex = unitIndex;
        BatchPanDianActivity.unitName = unitName;
        Intent intent = new Intent(context, BatchPanDianActivity.class);
        context.startActivity(intent);
    }

    private void initViews() {

        this.backButton = (RelativeLayout) this.findViewById(IdResources.back_bt);
        this.backButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(IdResources.recycle_view);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(lm);
        adapter = new BatchAdapter(this, 1);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final int position, String tag) {
                // Skips positions past the end of the list, such as a click on a row that was
                // already removed.
                if (currentGoods.batchList.size() > position) {
                    if ("long".equalsIgnoreCase(tag)) {
                        // Only batches with an empty dgbId can be deleted; for any other batch, a
                        // long press does nothing.
                        if (TextUtils.isEmpty(currentGoods.batchList.get(position).dgbId)) {
                            new EditConfirmPopup(BatchPanDianActivity.this, "确定删除该批次？", "", new ActionCallback() {
                                @Override
                                public void onAction() {
                                    // Removes the batch at the position captured when the row was
                                    // clicked; later batches shift up before the adapter is
                                    // refreshed.
                                    currentGoods.batchList.remove(position);
                                    adapter.setData(currentGoods.batchList, unitIndex,unitName);
                                }
                            });
                        }
                    } else {
                        // Any tag other than "long" edits the batch in place, and the callback
                        // then redraws the list.
                        new BatchEditPopup(BatchPanDianActivity.this, currentGoods.batchList.get(position), unitIndex, unitName, new ActionCallback() {
                            @Override
                            public void onAction() {
                                adapter.setData(currentGoods.batchList, unitIndex,unitName);
                            }
                        });
                    }
                }
            }
        });

        RelativeLayout addBt = (RelativeLayout) this.findViewById(IdResources.add_batch_rl);
        addBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new batch is appended before the popup opens, so it is already in batchList
                // whether or not the callback ever runs.
                StockBatch sb = new StockBatch();
                currentGoods.batchList.add(sb);
                new BatchEditPopup(BatchPanDianActivity.this, sb, unitIndex, unitName, new ActionCallback() {
                    @Override
                    public void onAction() {
                        adapter.setData(currentGoods.batchList, unitIndex,unitName);
                    }
                });

            }
        });
        RelativeLayout okBt = (RelativeLayout) this.findViewById(IdResources.ok_rl);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits were applied directly to currentGoods.batchList, so no result is set
                // before closing.
                finish();
            }
        });


    }

    public BatchPanDianActivity() {
        new ArrayList<>();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentGoods == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_batch_pandian);

        Intent intent = this.getIntent();
        intent.getIntExtra("type", 0);
        getIntent().getStringExtra("order_type_text");

        this.initViews();
        // Runs only for a non-negative unitIndex from the four-argument start().
        if (BatchPanDianActivity.unitIndex >= 0) {
            // 将系统库存按各级单位换算拆分
            for (int i = 0; i < currentGoods.batchList.size(); i++) {
                StockBatch batch = currentGoods.batchList.get(i);
                if (!TextUtils.isEmpty(batch.systemStock)) {
                    // Double.parseDouble throws NumberFormatException if the text is not a number.
                    double leftStock = Double.parseDouble(batch.systemStock);
                    // Example: systemStock 125 with goodsUnitTranslated3 50, goodsUnitTranslated2
                    // 10 and goodsUnitTranslated1 0. 125/50 gives 2 with 25 left, 25/10 gives 2
                    // with 5 left, level 1 is skipped, and systemStock0 gets 5. A divisor of 0 or
                    // less skips its level, and the remainder carries down to the next one.
                    if (currentGoods.goodsUnitTranslated3 > 0) {
                        int num = (int) (leftStock / currentGoods.goodsUnitTranslated3);
                        leftStock = leftStock % currentGoods.goodsUnitTranslated3;
                        batch.systemStock3 = AndroidUtil.formatDouble(num);
                    }
                    if (currentGoods.goodsUnitTranslated2 > 0) {
                        int num = (int) (leftStock / currentGoods.goodsUnitTranslated2);
                        leftStock = leftStock % currentGoods.goodsUnitTranslated2;
                        batch.systemStock2 = AndroidUtil.formatDouble(num);
                    }
                    if (currentGoods.goodsUnitTranslated1 > 0) {
                        int num = (int) (leftStock / currentGoods.goodsUnitTranslated1);
                        leftStock = leftStock % currentGoods.goodsUnitTranslated1;
                        batch.systemStock1 = AndroidUtil.formatDouble(num);
                    }
                    // Whatever is left after every division is stored as the smallest-unit amount;
                    // it can be fractional, because % works on doubles.
                    batch.systemStock0 = AndroidUtil.formatDouble(leftStock);
                }
            }
        }
        // The adapter is filled whether or not the split ran, so the list always shows the current
        // batches.
        adapter.setData(currentGoods.batchList, unitIndex,unitName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference once the screen closes, not on a rotation. The next launch
        // must supply it again through start().
        if (currentGoods != null && isFinishing()) {
            currentGoods = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
