/*
 * Binds a list of AdFlow records to rows of the adflow_listitem layout, turning each record's
 * time, store name, numeric source code, commission and numeric state into text and a colored
 * state badge. setItems swaps in the list that getCount, getItem and getView all read, and it does
 * not notify the list view itself. Rows are recycled: the first bind of a row inflates it and
 * stores a ViewHolder in its tag, and later binds reuse those views.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.AdFlow;
import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdFlowAdapter extends BaseAdapter {

    public int count;
    private List<AdFlow> items = new ArrayList<AdFlow>();
    /**
     * Always two decimal places, so a commission of 3.5 shows as "3.50" and 12 as "12.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private Context context;

    public AdFlowAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored and the previous items stay. Otherwise the caller's list is kept by
     * reference, so later changes to that same list appear on the next redraw.
     */
    public void setItems(List<AdFlow> tems) {
        if (null != tems) {
            this.items = tems;
            items.size();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id follows the row slot, not the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a row that has never been bound is inflated here. A recycled row brings back the
        // ViewHolder stored by setTag below, so the five findViewById lookups run once per
        // inflated row.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adflow_listitem, null);

            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.exchange_time);
            holder.storeNameView = (TextView) convertView.findViewById(R.id.ad_store_name);
            holder.sourceView = (TextView) convertView.findViewById(R.id.click_src);
            holder.commissionView = (TextView) convertView.findViewById(R.id.flow_commission);
            holder.stateView = (TextView) convertView.findViewById(R.id.flow_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdFlow flow = items.get(position);

        // 设置flow_time
        String flowTime = DateUtil.formatSecondsTime(flow.time, "yyyy-MM-dd\nHH:mm:ss");
        // The date pattern holds a line break, so the date and the clock time show on two lines in
        // the same TextView.
        holder.timeView.setText(flowTime);

        // 设置flow_names
        holder.storeNameView.setText(flow.adStoreName);

        // 设置flow_src
        int src = flow.source;
        // Source codes 0, 1 and 2 map to 横幅, 专区 and 商圈. Any other value, negatives included, shows
        // 未知.
        if (src == 0) {
            holder.sourceView.setText("横幅");
        } else if (src == 1) {
            holder.sourceView.setText("专区");
        } else if (src == 2) {
            holder.sourceView.setText("商圈");
        } else {
            holder.sourceView.setText("未知");
        }

        // 设置flow_commission
        holder.commissionView.setText(amountFormat.format(flow.commission));

        // 设置flow_state
        int state = flow.state;
        // Each of the states 0 to 4 sets both the label and the background drawable. States 3 and
        // 4 share one drawable and differ only in text.
        if (state == 0) {
            // 未结算
            holder.stateView.setText("未结算");
            holder.stateView.setBackgroundResource(R.drawable.ad_flow_red_bg);
        } else if (state == 1) {
            // 已结算
            holder.stateView.setText("已结算");
            holder.stateView.setBackgroundResource(R.drawable.ad_flow_gray_bg);
        } else if (state == 2) {
            // 无效
            holder.stateView.setText("无  效");
            holder.stateView.setBackgroundResource(R.drawable.ad_flow_gray2_bg);
        } else if (state == 3) {
            // 提现中
            holder.stateView.setText("提现中");
            holder.stateView.setBackgroundResource(R.drawable.ad_flow_greed_bg);
        } else if (state == 4) {
            // 已提现
            holder.stateView.setText("已提现");
            holder.stateView.setBackgroundResource(R.drawable.ad_flow_greed_bg);
        }
        return convertView;
    }

    /**
     * Caches the row's five TextViews so that a recycled row is bound without looking its views up
     * again.
     */
    static class ViewHolder {

        TextView stateView;
        // 状态
        TextView timeView;
        // 时间
        TextView sourceView;
        // 渠道(商圈,专区,首页横幅)
        TextView storeNameView;
        // 店铺名称
        TextView commissionView;
        // 佣金
    }
}
