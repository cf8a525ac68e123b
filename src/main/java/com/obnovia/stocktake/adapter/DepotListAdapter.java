/*
 * Shows stock orders as tappable rows with an optional date line, order number, stock-in badge,
 * supplier type, supplier name, goods summary, total price and unit count. setItems hands over the
 * caller's list. onBindViewHolder maps each order's string codes to fixed labels and badge
 * backgrounds. Taps go to the registered OnItemClickListener with the row's current adapter
 * position and an empty tag.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StockOrder;
import app.broadcast.StorePrefs;

import java.util.ArrayList;
import java.util.List;

public class DepotListAdapter extends RecyclerView.Adapter<DepotListAdapter.DepotListViewHolder> {

    /**
     * Replaced by reference in setItems; getItemCount shows a null list as zero rows.
     */
    private List<StockOrder> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener itemListener;

    public DepotListAdapter(Context context) {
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
    public DepotListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_depot_list, parent, false);
        final DepotListViewHolder holder = new DepotListViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows being removed or not yet laid out have position -1, and their taps are
                // ignored.
                if (holder.getAdapterPosition() >= 0 && null != itemListener) {
                    itemListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DepotListViewHolder holder, int position) {
        StockOrder stockOrder = items.get(position);
        // The date line appears only on orders whose selected flag is set, showing orderTimeText.
        // Other rows remove it from layout with GONE.
        if (stockOrder.selected) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(stockOrder.orderTimeText);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        holder.idText.setText(stockOrder.orderSn);
        // Status "1", compared without case, gives the green badge; every other value gives the
        // red one.
        if (stockOrder.status.equalsIgnoreCase("1")) {
            holder.inStateText.setText("已入库");
            holder.inStateText.setBackgroundResource(R.drawable.solid_greed_r3);
        } else {
            holder.inStateText.setText("未入库");
            holder.inStateText.setBackgroundResource(R.drawable.solid_red_r3);
        }
        // Calling equalsIgnoreCase on the literal means a null supplierType falls to the second
        // label instead of throwing.
        if ("0".equalsIgnoreCase(stockOrder.supplierType)) {
            holder.supplierTypeText.setText("购");
        } else {
            holder.supplierTypeText.setText("代");
        }
        holder.supplierNameText.setText(stockOrder.supplierName);
        holder.goodsDetailText.setText(stockOrder.totalName);
        // The currency symbol is read from StorePrefs on every bind, so a changed symbol appears
        // the next time a row is bound.
        holder.totalPriceText.setText(StorePrefs.getInstance().getCurrencySymbol() + stockOrder.totalPrice);
        // unitsNum sits between a fixed prefix and suffix, so 5 becomes "共5件".
        holder.unitsNumText.setText("共" + stockOrder.unitsNum + "件");
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws every row.
     */
    public void setItems(List<StockOrder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class DepotListViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private TextView idText;
        private TextView inStateText;
        private TextView supplierTypeText;
        private TextView supplierNameText;
        private TextView goodsDetailText;
        private TextView unitsNumText;
        private TextView totalPriceText;

        /**
         * Binds each row's eight text views once, by their IdResources IDs.
         */
        DepotListViewHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(IdResources.riqi_tv);
            idText = (TextView) view.findViewById(IdResources.id_tv);
            inStateText = (TextView) view.findViewById(IdResources.ruku_state);
            supplierTypeText = view.findViewById(IdResources.supplier_type);
            supplierNameText = (TextView) view.findViewById(IdResources.supplier_name);
            goodsDetailText = (TextView) view.findViewById(IdResources.goods_detail_tv);
            unitsNumText = (TextView) view.findViewById(IdResources.units_num_tv);
            totalPriceText = (TextView) view.findViewById(IdResources.total_price_tv);
        }
    }
}
