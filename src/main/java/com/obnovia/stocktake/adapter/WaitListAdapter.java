/*
 * Shows Order rows with type, order number, pickup, depot, supplier and status, plus an action
 * button whose label and depot heading depend on stockType. Row taps reach the OnItemClickListener
 * with the position read at tap time and an empty tag; button taps pass the position captured at
 * bind time with the tag "button". setItems installs the caller's list directly and refreshes
 * every row.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.model.Order;

import java.util.ArrayList;
import java.util.List;

public class WaitListAdapter extends RecyclerView.Adapter<WaitListAdapter.WaitListHolder> {

    /**
     * setItems can replace this with the caller's own list object, including null, which
     * getItemCount reports as zero rows.
     */
    private List<Order> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public WaitListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public WaitListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_wait_list, parent, false);
        final WaitListHolder holder = new WaitListHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a row is being removed or laid out, so such
                // taps are dropped.
                if (holder.getAdapterPosition() >= 0 && listener != null) {
                    listener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(WaitListHolder holder, final int position) {
        Order order = items.get(position);
        // The date appears only for orders whose checked flag is set.
        if (order.checked) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(order.orderTimeText);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        // Set again on every bind, so a reused holder's button reports the position of the order
        // it now shows.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, "button");
                }
            }
        });
        // stockType must not be null; "1" (any case) selects the outbound heading and button text,
        // and any other value the inbound ones. Both branches append U+FF1A, the fullwidth colon.
        if (order.stockType.equalsIgnoreCase("1")) {
            holder.typeView.setText(order.orderTypeText + "\uff1a");
            holder.depotLabelView.setText(StringResourceIds.daichucangkum);
            holder.actionButton.setText(StringResourceIds.chuku);
        } else {
            holder.typeView.setText(order.orderTypeText + "\uff1a");
            holder.depotLabelView.setText(StringResourceIds.dairucangkum);
            holder.actionButton.setText(StringResourceIds.ruku);
        }
        holder.statusView.setText(order.statusText);
        holder.orderSnView.setText(order.orderSn);
        holder.pickupNameView.setText(order.pickupName);
        holder.depotNameView.setText(order.depotName);
        holder.supplierNameView.setText(order.supplierName);
    }

    class WaitListHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView typeView;
        private TextView orderSnView;
        private TextView pickupNameView;
        private TextView depotNameView;
        private TextView supplierNameView;
        private TextView depotLabelView;
        private TextView statusView;
        private TextView actionButton;

        WaitListHolder(View view) {
            super(view);
            dateView = (TextView) view.findViewById(IdResources.riqi_tv);
            typeView = (TextView) view.findViewById(IdResources.leixing_tv);
            orderSnView = (TextView) view.findViewById(IdResources.order_sn);
            depotLabelView = (TextView) view.findViewById(IdResources.cangku_tv);
            pickupNameView = (TextView) view.findViewById(IdResources.pickup_name);
            depotNameView = (TextView) view.findViewById(IdResources.depot_name);
            supplierNameView = (TextView) view.findViewById(IdResources.supplier_name);
            statusView = (TextView) view.findViewById(IdResources.status_name_tv);
            actionButton = (TextView) view.findViewById(IdResources.action_bt);
        }
    }

    public void setItems(List<Order> items) {
        // No copy is made, so later edits to the caller's list affect what is shown, but appear
        // only after another notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
