/*
 * Shows stocktake records as rows with a serial number, range type, optional planned time window,
 * remark, creation time, progress status and an action button. setItems gives the adapter the
 * caller's list. onBindViewHolder turns each record's coded string fields into fixed labels and
 * its second-based times into formatted text. Only the action button reports clicks, to the
 * registered OnItemClickListener with the tag "button".
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.StocktakeRecord;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class CypdSelectAdapter extends RecyclerView.Adapter<CypdSelectAdapter.CypdSelectViewHolder> {

    /**
     * Replaced by reference in setItems and may become null there; getItemCount then reports zero
     * rows.
     */
    private List<StocktakeRecord> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener itemListener;

    public CypdSelectAdapter(Context context) {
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
    public CypdSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_cypd_select_list, parent, false);
        return new CypdSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CypdSelectViewHolder holder, final int position) {
        StocktakeRecord slr = items.get(position);

        // The listener is set again on every bind and captures the position that bind received, so
        // a reused holder reports the row it now shows.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemListener) {
                    itemListener.onItemClick(position, "button");
                }
            }
        });

        // createTime holds seconds as a decimal string. Multiplying by 1000L does the arithmetic
        // in long, so 3,000,000 seconds becomes 3,000,000,000 ms instead of overflowing int. An
        // empty or non-numeric string makes parseInt throw.
        holder.createTimeText.setText(DateUtil.formatMillis("", Integer.parseInt(slr.createTime) * 1000L));

        holder.remarkText.setText(slr.remark);
        holder.orderSnText.setText(slr.serialNumber);

        // Range codes "0" to "3" each pick a fixed label. Any other code leaves the text the
        // holder already had.
        if (slr.rangeType.equalsIgnoreCase("0")) {
            holder.rangeTypeText.setText("全部商品");
        } else if (slr.rangeType.equalsIgnoreCase("1")) {
            holder.rangeTypeText.setText("指定分类");
        } else if (slr.rangeType.equalsIgnoreCase("2")) {
            holder.rangeTypeText.setText("指定供应商");
        } else if (slr.rangeType.equalsIgnoreCase("3")) {
            holder.rangeTypeText.setText("指定商品");
        }

        // An empty or "0" start time hides the planned-time row. Otherwise start and end are each
        // converted from seconds, as createTime is, and shown on two lines.
        if (TextUtils.isEmpty(slr.startTime) || "0".equalsIgnoreCase(slr.startTime)) {
            holder.pdjhTimeText.setText("");
            holder.pdjhTimeLayout.setVisibility(View.GONE);
        } else {
            holder.pdjhTimeLayout.setVisibility(View.VISIBLE);
            holder.pdjhTimeText.setText(DateUtil.formatMillis("", Integer.parseInt(slr.startTime) * 1000L)
                    +"\n" + DateUtil.formatMillis("", Integer.parseInt(slr.endTime) * 1000L));
        }

        // Status codes "0" to "3" map to fixed labels in the same way, and other codes leave the
        // text untouched.
        if (slr.processStatus.equalsIgnoreCase("0")) {
            holder.processStatusText.setText("未开始");
        } else if (slr.processStatus.equalsIgnoreCase("1")) {
            holder.processStatusText.setText("部分完成");
        } else if (slr.processStatus.equalsIgnoreCase("2")) {
            holder.processStatusText.setText("全部完成");
        } else if (slr.processStatus.equalsIgnoreCase("3")) {
            holder.processStatusText.setText("未到达时间");
        }
        // The button text depends only on lockTime: empty or "0" gives one label, and any other
        // value gives the other.
        if (TextUtils.isEmpty(slr.lockTime) || slr.lockTime.equalsIgnoreCase("0")) {
            holder.actionButton.setText("锁库盘点");
        } else {
            holder.actionButton.setText("加入盘点");
        }
    }

    /**
     * Stores the given list itself, not a copy, then redraws all rows.
     */
    public void setItems(List<StocktakeRecord> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class CypdSelectViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout pdjhTimeLayout;
        private TextView orderSnText;
        private TextView rangeTypeText;
        private TextView pdjhTimeText;
        private TextView remarkText;
        private TextView createTimeText;
        private TextView processStatusText;
        private TextView actionButton;

        CypdSelectViewHolder(View view) {
            super(view);

            pdjhTimeLayout = view.findViewById(IdResources.pdjh_time_ll);
            orderSnText = view.findViewById(IdResources.order_sn);
            rangeTypeText = view.findViewById(IdResources.range_type);
            pdjhTimeText = view.findViewById(IdResources.pdjh_time);
            remarkText = view.findViewById(IdResources.remark);
            createTimeText = view.findViewById(IdResources.create_time);
            processStatusText = view.findViewById(IdResources.process_status);
            actionButton = view.findViewById(IdResources.action_bt);
        }
    }
}
