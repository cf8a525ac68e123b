/*
 * Shows stock transfer orders as tappable rows with an optional date line, order number, separate
 * stock-out and stock-in badges, source and destination locations and a goods summary. setItems
 * hands over the caller's list. onBindViewHolder turns each order's two status codes into fixed
 * labels with green or red backgrounds. Taps go to the registered OnItemClickListener with the
 * row's current adapter position and an empty tag.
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

import java.util.ArrayList;
import java.util.List;

public class TransferListAdapter extends RecyclerView.Adapter<TransferListAdapter.TransferListViewHolder> {

    /**
     * Replaced by reference in setItems; getItemCount treats a null list as zero rows.
     */
    private List<StockOrder>  items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener itemListener;

    public TransferListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items==null ? 0 : items.size();
    }

    public void setItemListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public TransferListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_diaobo_ls_list, parent, false);
        final TransferListViewHolder holder = new TransferListViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on rows whose adapter position is -1, such as rows being removed, are
                // ignored.
                if (holder.getAdapterPosition() >= 0 && null != itemListener) {
                    itemListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TransferListViewHolder holder, int position) {

        StockOrder stockOrder = items.get(position);
        // The date line shows orderTimeText only on orders with selected set, and is removed from
        // layout otherwise.
        if (stockOrder.selected) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(stockOrder.orderTimeText);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        holder.idText.setText(stockOrder.orderSn);
        // status drives the outgoing badge and objectStatus the incoming one. Each is green only
        // for "1", compared without case.
        if (stockOrder.status.equalsIgnoreCase("1")) {
            holder.outStateText.setText("已出库");
            holder.outStateText.setBackgroundResource(R.drawable.solid_greed_r3);
        } else {
            holder.outStateText.setText("未出库");
            holder.outStateText.setBackgroundResource(R.drawable.solid_red_r3);
        }
        if (stockOrder.objectStatus.equalsIgnoreCase("1")) {
            holder.inStateText.setText("已入库");
            holder.inStateText.setBackgroundResource(R.drawable.solid_greed_r3);
        } else {
            holder.inStateText.setText("未入库");
            holder.inStateText.setBackgroundResource(R.drawable.solid_red_r3);
        }

        // Each location joins a pickup name and a depot name with " > ", so pickupName "A" and
        // depotName "B" show as "A > B". The second line does the same with the destination
        // fields.
        holder.pickupDepotOutText.setText(stockOrder.pickupName +" > "+ stockOrder.depotName);
        holder.pickupDepotInText.setText(stockOrder.objectPickupName +" > "+ stockOrder.objectDepotName);
        holder.goodsDetailText.setText(stockOrder.totalName);
    }

    class TransferListViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private TextView idText;
        private TextView outStateText;
        private TextView inStateText;
        private TextView pickupDepotOutText;
        private TextView pickupDepotInText;
        private TextView goodsDetailText;

        /**
         * Finds the seven row views once per inflated row, by their IdResources IDs.
         */
        TransferListViewHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(IdResources.riqi_tv);
            idText = (TextView) view.findViewById(IdResources.id_tv);
            outStateText = (TextView) view.findViewById(IdResources.chuku_state);
            inStateText = (TextView) view.findViewById(IdResources.ruku_state);
            pickupDepotOutText = (TextView) view.findViewById(IdResources.pickup_depot_chu_tv);
            pickupDepotInText = (TextView) view.findViewById(IdResources.pickup_depot_ru_tv);
            goodsDetailText = (TextView) view.findViewById(IdResources.goods_detail_tv);
        }
    }

    /**
     * Stores the caller's list itself, then redraws all rows.
     */
    public void setItems(List<StockOrder> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
