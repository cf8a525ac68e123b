/*
 * Binds a List<OrderItem> to RecyclerView rows built from order_scan_list_item. Each bind fills
 * the holder's nine text views and attaches a new click listener. The list is kept by reference,
 * not copied; setData swaps it and redraws every row, and a null list from either the constructor
 * or setData becomes an empty one. getItem lets the page fetch the row behind a reported position
 * without going out of range.
 */
package com.obnovia.xunxin.biz.qqcg.activity.orderscan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Order rows of the scan-order and cashier-order pages. A tap reports the position and the row's
 * refund status to the OnOrderClickListener.
 */
public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.Holder> {

    public interface OnOrderClickListener {
        void onOrderClick(int position, String status);
    }

    private final Context context;
    /**
     * Never null, because both the constructor and setData replace null with an empty list.
     */
    private List<OrderItem> items;
    private OnOrderClickListener listener;

    public OrderListAdapter(Context context, List<OrderItem> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<OrderItem>() : items;
    }

    public void setOnOrderClickListener(OnOrderClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<OrderItem> items) {
        this.items = items == null ? new ArrayList<OrderItem>() : items;
        notifyDataSetChanged();
    }

    /** The row at position, or null when the position is outside the list. */
    public OrderItem getItem(int position) {
        // With three rows, both -1 and 3 give null.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_scan_list_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final OrderItem item = items.get(position);
        holder.orderId.setText("订单号：" + item.getOrderId());
        String pay = item.getPayName();
        // Only exactly "1" counts as cash. An empty pay name then shows "现金", and a pay name "余额"
        // shows "余额(现金)".
        if ("1".equals(item.getIsCashOrder())) {
            pay = TextUtils.isEmpty(pay) ? "现金" : pay + "(现金)";
        }
        holder.payName.setText(pay);
        holder.createTime.setText(item.getCreateTime());
        holder.memberName.setText(item.getMemberName());
        holder.totalAmount.setText("订单金额：" + item.getTotalAmount());
        holder.platformDiscount.setText("平台优惠：" + item.getPlatformDiscount());
        holder.receivable.setText("应收：" + item.getReceivable());
        holder.actualReceived.setText("实收：" + item.getActualReceived());
        holder.refundStatus.setText(item.getRefundStatus());
        // Hidden for a null or empty status; set on every bind, so a recycled row does not keep
        // another row's tag.
        holder.refundStatus.setVisibility(TextUtils.isEmpty(item.getRefundStatus()) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so the right row
                // is reported after inserts or removals; NO_POSITION during a pending layout
                // change is ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    // The status is passed raw, so the listener gets "" when the order is not
                    // refunded.
                    listener.onOrderClick(pos, items.get(pos).getRefundStatus());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the nine views once per inflated row, so binds only set text.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView orderId, payName, createTime, memberName, totalAmount, platformDiscount,
                receivable, actualReceived, refundStatus;

        Holder(View view) {
            super(view);
            orderId = (TextView) view.findViewById(R.id.tv_order_id);
            payName = (TextView) view.findViewById(R.id.tv_pay_name);
            createTime = (TextView) view.findViewById(R.id.tv_create_time);
            memberName = (TextView) view.findViewById(R.id.tv_member_name);
            totalAmount = (TextView) view.findViewById(R.id.tv_total_amount);
            platformDiscount = (TextView) view.findViewById(R.id.tv_platform_discount);
            receivable = (TextView) view.findViewById(R.id.tv_receivable);
            actualReceived = (TextView) view.findViewById(R.id.tv_actual_received);
            refundStatus = (TextView) view.findViewById(R.id.tv_refund_status);
        }
    }
}
