/*
 * Shows past stock-in price records as selectable cards, each with order number, time, supplier,
 * unit price, quantity and total price. The adapter keeps one selectedPosition. onBindViewHolder
 * gives that row a highlighted border and check icon, and every other row the plain look. Taps
 * report the row's position to the registered OnItemClickListener, and the caller picks the
 * highlighted row through setSelectedPosition.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.TreeNode;
import app.broadcast.StorePrefs;

import java.util.ArrayList;
import java.util.List;

public class PriceHistoryAdapter extends RecyclerView.Adapter<PriceHistoryAdapter.PriceHistoryViewHolder> {

    private List<TreeNode> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener itemListener;
    /**
     * -1 means no row is highlighted, because no bound position equals it.
     */
    private int selectedPosition = -1;

    public PriceHistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItemListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public PriceHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_select_depot_history_price, parent, false);
        final PriceHistoryViewHolder holder = new PriceHistoryViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row being removed reports position -1, and its tap is dropped.
                if (holder.getAdapterPosition() >= 0 && null != itemListener) {
                    itemListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PriceHistoryViewHolder holder, int position) {
        TreeNode treeNode = items.get(position);
        holder.orderSnText.setText(treeNode.orderSn);
        holder.orderTimeText.setText(treeNode.orderTimeText);
        holder.supplierNameText.setText(treeNode.supplierName);
        // Unit price and total both take the current StorePrefs currency symbol as a prefix. The
        // quantity is prefixed with x, so "3" shows as "x3".
        holder.avgPriceText.setText(StorePrefs.getInstance().getCurrencySymbol() + treeNode.goodsPrice);
        holder.inNumText.setText("x" + treeNode.quantityText);
        holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + treeNode.totalPrice);

        // Example: with selectedPosition 2, row 2 gets the themed stroke background and one icon,
        // and every other row gets the grey stroke and the other icon. Both branches set both
        // views, so a reused holder never keeps a stale highlight.
        if (selectedPosition == position) {
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_theme_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_x);
        } else {
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_grayc0_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_y);
        }
    }

    /**
     * Copies the rows into the adapter's own list, treating null as empty, then redraws.
     * selectedPosition is not reset, so the same index stays highlighted in the new list.
     */
    public void setItems(List<TreeNode> items) {
        this.items.clear();
        if (null != items) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    class PriceHistoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView selectIcon;
        private TextView orderSnText;
        private TextView orderTimeText;
        private TextView supplierNameText;
        private TextView avgPriceText;
        private TextView inNumText;
        private TextView priceText;
        private RelativeLayout backgroundLayout;

        PriceHistoryViewHolder(View view) {
            super(view);
            orderSnText = view.findViewById(IdResources.order_sn);
            orderTimeText = view.findViewById(IdResources.order_time_text);
            supplierNameText = view.findViewById(IdResources.supplier_name);
            avgPriceText = view.findViewById(IdResources.in_avg_price);
            priceText = view.findViewById(IdResources.in_price);
            selectIcon = view.findViewById(IdResources.select_iv);
            inNumText = view.findViewById(IdResources.in_num);
            backgroundLayout=view.findViewById(IdResources.bg_rl);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index. Rows show the new highlight once the caller notifies the adapter, for
     * example with notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
