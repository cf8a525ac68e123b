/*
 * Shows one row per stock batch in a RecyclerView: a batch label, an actual and a system stock
 * figure, and two optional unit labels. setData replaces the rows and uses unitIndex to choose
 * which actual/system field pair every row shows. onBindViewHolder reads that shared choice for
 * each row. Taps and long presses go to the registered OnItemClickListener with the row's adapter
 * position and a tag that tells them apart.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.StockBatch;
import app.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stock batches. The unitIndex value picks which actual/system stock pair is shown.
 */
public class BatchAdapter extends RecyclerView.Adapter<BatchAdapter.BatchViewHolder> {

    /**
     * Owned by the adapter and never reassigned. setData copies the caller's rows into it, so
     * later changes to the caller's list are not seen here.
     */
    private List<StockBatch> batches = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Starts at -1, so until setData runs every row shows the unnumbered actualStock/systemStock
     * pair.
     */
    private int unitIndex = -1;
    private String unitName = "";
    private OnItemClickListener itemListener;

    public BatchAdapter(Context context, int unitIndex) {
        // Only the inflater is kept; the shown unit is chosen later through setData.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return batches == null ? 0 : batches.size();
    }

    public void setItemListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public BatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_batch_pandian, parent, false);
        final BatchViewHolder holder = new BatchViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a row is being removed or before layout
                // catches up, so such taps are dropped. Reading the position at tap time keeps it
                // matched to the current data, not to the position at creation.
                if (holder.getAdapterPosition() >= 0 && null != itemListener) {
                    itemListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press reports the tag "long". Returning true consumes the event, so
                // no plain click follows.
                if (holder.getAdapterPosition() >= 0 && null != itemListener) {
                    itemListener.onItemClick(holder.getAdapterPosition(), "long");
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BatchViewHolder holder, int position) {
        // Holders are never recycled. Fields this method leaves alone keep the values from their
        // own inflation: the unit labels when unitName is empty, and the stock texts when unitIndex is
        // above 3.
        holder.setIsRecyclable(false);
        StockBatch stockBatch = batches.get(position);
        if (stockBatch.emptyBatch == 1) {
            // A batch with emptyBatch equal to 1 shows a fixed label instead of its details.
            holder.batchText.setText("空批次");
        } else {
            // Otherwise the label joins batch, productionDate and surplusDays with commas, e.g.
            // batch A7 with 12 days gives A7,<productionDate>,12.
            holder.batchText.setText(stockBatch.batch + "," + stockBatch.productionDate + "," + stockBatch.surplusDays);
        }
        if (!TextUtils.isEmpty(unitName)) {
            // Both unit labels wrap the same name in parentheses, so "box" becomes "(box)".
            holder.unitName1Text.setText("(" + unitName + ")");
            holder.unitName2Text.setText("(" + unitName + ")");
        }

        // A negative unitIndex uses the unnumbered fields. Unit indexes 0 to 3 use the matching numbered
        // fields.
        if (unitIndex < 0) {
            // Every figure passes through AndroidUtil.formatDecimalString before it is shown.
            holder.actualStockText.setText(AndroidUtil.formatDecimalString(stockBatch.actualStock));
            holder.systemStockText.setText(AndroidUtil.formatDecimalString(stockBatch.systemStock));
        } else if (unitIndex == 0) {
            holder.actualStockText.setText(AndroidUtil.formatDecimalString(stockBatch.actualStock0));
            holder.systemStockText.setText(AndroidUtil.formatDecimalString(stockBatch.systemStock0));
        } else if (unitIndex == 1) {
            holder.actualStockText.setText(AndroidUtil.formatDecimalString(stockBatch.actualStock1));
            holder.systemStockText.setText(AndroidUtil.formatDecimalString(stockBatch.systemStock1));
        } else if (unitIndex == 2) {
            // Example: after setData(rows, 2, name), every row shows actualStock2 and
            // systemStock2.
            holder.actualStockText.setText(AndroidUtil.formatDecimalString(stockBatch.actualStock2));
            holder.systemStockText.setText(AndroidUtil.formatDecimalString(stockBatch.systemStock2));
        } else if (unitIndex == 3) {
            holder.actualStockText.setText(AndroidUtil.formatDecimalString(stockBatch.actualStock3));
            holder.systemStockText.setText(AndroidUtil.formatDecimalString(stockBatch.systemStock3));
        }
    }

    /**
     * Sets the unit choice and name before swapping the rows and redrawing, so every rebound row
     * uses the new unit. Null data leaves the list empty.
     */
    public void setData(List<StockBatch> data, int unitIndex, String unitName) {
        this.unitIndex = unitIndex;
        this.unitName = unitName;
        batches.clear();
        if (null != data) {
            batches.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the five row views once per inflated row, by their IdResources IDs.
     */
    class BatchViewHolder extends RecyclerView.ViewHolder {
        private TextView unitName1Text;
        private TextView batchText;
        private TextView systemStockText;
        private TextView actualStockText;
        private TextView unitName2Text;

        BatchViewHolder(View view) {
            super(view);
            batchText = view.findViewById(IdResources.batch);
            systemStockText = view.findViewById(IdResources.system_stock);
            actualStockText = view.findViewById(IdResources.actual_stock);
            unitName1Text=view.findViewById(IdResources.units_name1);
            unitName2Text=view.findViewById(IdResources.units_name2);
        }
    }
}
