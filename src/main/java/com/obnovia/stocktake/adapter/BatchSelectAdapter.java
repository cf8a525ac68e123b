/*
 * Shows stock batches as selectable rows, each with its batch number, production date, remaining
 * days, outbound quantity and a checked or unchecked look. setData copies a new list in and
 * redraws every row. A row tap only reports its position to the listener given to setItemListener.
 * The adapter never changes the checked flag itself, so the caller edits the items returned by
 * getItems and then asks for a redraw.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StockBatch;

import java.util.ArrayList;
import java.util.List;

public class BatchSelectAdapter extends RecyclerView.Adapter<BatchSelectAdapter.BatchViewHolder> {
    /**
     * Owned by the adapter and refilled by setData, so it is never null within this class.
     */
    private List<StockBatch> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;

    public BatchSelectAdapter(Context context,int overType) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(BatchViewHolder holder, int position) {
        // A non-recyclable holder is not handed back to RecyclerView's pool, so this row's view is
        // not reused for other positions.
        holder.setIsRecyclable(false);
        StockBatch dataItem = items.get(position);
        // A value of 1 marks a row with no batch. It shows a fixed label instead of the batch
        // number and hides the date and remaining-day views. Any other value takes the second
        // branch, which makes those views visible again.
        if (dataItem.emptyBatch == 1) {
            holder.batchText.setText("空批次");
            holder.productionDateText.setVisibility(View.GONE);
            holder.surplusDaysLayout.setVisibility(View.GONE);
        } else {
            holder.productionDateText.setVisibility(View.VISIBLE);
            holder.surplusDaysLayout.setVisibility(View.VISIBLE);
            holder.batchText.setText(dataItem.batch);
            holder.productionDateText.setText("生产日期：" + dataItem.productionDate);
            // Zero or fewer remaining days turn the number red. For example, 0 or -2 show in red,
            // while 3 shows in gray (102,102,102).
            if (dataItem.surplusDays <= 0) {
                holder.surplusDaysText.setTextColor(Color.RED);
            } else {
                holder.surplusDaysText.setTextColor(Color.rgb(102, 102, 102));
            }
            holder.surplusDaysText.setText(dataItem.surplusDays + "");
        }
        // Set outside the branch, so empty-batch rows show their quantity too.
        holder.storageText.setText("可出库数量：" + dataItem.storage);
        // Each branch sets both the border drawable and the tick icon, so a row never mixes the
        // two looks.
        if(dataItem.checked){
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_theme_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_x);
        }else{
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_grayc0_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_y);
        }
    }

    public void setItemListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Copies the entries rather than keeping dataList, so later changes to the caller's list don't
     * show here. Null leaves the list empty.
     */
    public void setData(List<StockBatch> dataList) {
        items.clear();
        if (dataList != null) {
            items.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public BatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_batch_select, parent, false);
        BatchViewHolder holder = new BatchViewHolder(view);
        //按钮事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click only when holder.getAdapterPosition() is non-negative and a listener is set.
                // shotType is always "".
                if (holder.getAdapterPosition() >= 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    /**
     * Returns the adapter's own list, not a copy, so edits to its items appear after a notify
     * call.
     */
    public List<StockBatch> getItems() {
        return items;
    }

    class BatchViewHolder extends RecyclerView.ViewHolder {
        private TextView batchText;
        private TextView storageText;
        private TextView productionDateText;
        private TextView  surplusDaysText;
        private ImageView selectIcon;
        private LinearLayout surplusDaysLayout;
        private RelativeLayout backgroundLayout;

        BatchViewHolder(View view) {
            super(view);
            //承载数据
            batchText = (TextView) view.findViewById(IdResources.batch);
            storageText = (TextView) view.findViewById(IdResources.storage);
            productionDateText = (TextView) view.findViewById(IdResources.production_date_text);
            selectIcon = (ImageView) view.findViewById(IdResources.select_iv);
            backgroundLayout = (RelativeLayout) view.findViewById(IdResources.bg_rl);
            surplusDaysText = (TextView) view.findViewById(IdResources.surplus_days);
            surplusDaysLayout = (LinearLayout) view.findViewById(IdResources.surplus_days_ll);
        }
    }
}
