/*
 * Shows present-exchange records as rows holding a date, a member name, a present name and a
 * colored state label. setRecords stores the list and caches its size in count, and getCount
 * returns that count. A null argument keeps the previous records and count. The member name comes
 * from NameFormatter for the record's memberId when that result is non-empty, and from the
 * record's memberName otherwise.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.PresentExchange;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ExchangeDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * Updated only by setRecords, together with records, so getCount matches the list set there.
     */
    public int count = 0;

    private List<PresentExchange> records = new ArrayList<PresentExchange>();

    public ExchangeDetailAdapter(Context context) {
        this.context = context;
    }

    public void setRecords(List<PresentExchange> items) {
        // setRecords does not call notifyDataSetChanged, so the caller has to refresh the list
        // after setting new records.
        if (items != null) {
            records = items;
            count = records.size();
        }
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return records.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Rows are inflated once and then recycled. The holder is stored in the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.exchangedetail_listitem, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.exchange_time);
            holder.memberText = (TextView) convertView.findViewById(R.id.member_name);
            holder.presentText = (TextView) convertView.findViewById(R.id.present_name);
            holder.stateText = (TextView) convertView.findViewById(R.id.exchange_state);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PresentExchange record = records.get(position);
        // The record's exchangeTime goes to DateUtil.formatSecondsTime with a day-level pattern,
        // so only the date is shown and not the time.
        holder.timeText.setText(DateUtil.formatSecondsTime(record.exchangeTime, "yyyy-MM-dd"));

        String mName = NameFormatter.format(record.memberId);
        // TextUtils.isEmpty treats null and "" alike, so either result falls back to the record's
        // own memberName.
        if (!TextUtils.isEmpty(mName)) {
            holder.memberText.setText(mName);
        } else {
            holder.memberText.setText(record.memberName);
        }
        holder.presentText.setText(record.presentName);

        // exchangeType 0 shows the not-granted label in red. Type 1 shows a granted label and type
        // 2 shows the expired label, both in black. Each branch sets the color because recycled
        // rows keep their last color.
        if (record.exchangeType == 0) {
            holder.stateText.setText("未发放");
            holder.stateText.setTextColor(Color.RED);
        } else if (record.exchangeType == 1) {
            // A type below 2 shows the plain granted label. A type of 2 or more shows
            // the automatic label.
            if (record.type < 2) {
                holder.stateText.setText("已发放");
            } else {
                holder.stateText.setText("自动发放");
            }
            holder.stateText.setTextColor(Color.BLACK);
        } else if (record.exchangeType == 2) {
            holder.stateText.setText("已过期");
            holder.stateText.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView timeText;
        TextView memberText;
        TextView presentText;
        TextView stateText;
    }
}
