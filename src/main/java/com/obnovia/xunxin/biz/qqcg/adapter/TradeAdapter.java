/*
 * Lists trade records grouped by month, showing the month header only on the first row of each run
 * of equal months. Amounts are kept in hundredths and shown with two decimals. Type 1 trades show
 * the payer's avatar, a plus sign and a success status. Every other type is shown as a withdrawal
 * with a fixed icon, a minus sign and a status taken from its state. The current month is computed
 * once in the constructor and is compared with each record's month to label the current month's
 * header.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.TradeRecord;

import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TradeAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is a 1-based month number. Calendar.MONTH counts from 0, so March, which is 2, becomes
     * 3 here. It is set once when the adapter is built.
     */
    private int currentMonth;
    private DecimalFormat amountFormat;

    private List<TradeRecord> trades = new ArrayList<TradeRecord>();

    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.member_headicon)
            .showImageForEmptyUri(R.drawable.member_headicon)
            .showImageOnFail(R.drawable.member_headicon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(10))
            .build();

    public TradeAdapter(Context context) {
        this.context = context;
        // The pattern always gives two decimals, so 5.0 formats as "5.00" and 12.345 keeps only
        // two.
        amountFormat = new DecimalFormat("0.00");
        currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Does not notify the view, so the caller refreshes the list after setting trades.
     */
    public void setTrades(List<TradeRecord> items) {
        trades = items;
    }

    public int getCount() {
        return trades.size();
    }

    public Object getItem(int position) {
        return trades.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trade_item, parent, false);
            holder = new ViewHolder();
            holder.monthTitle = (TextView) convertView.findViewById(R.id.mtitle);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.img);
            holder.descText = (TextView) convertView.findViewById(R.id.tv1);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv2);
            holder.amountText = (TextView) convertView.findViewById(R.id.tv3);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv4);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The header is made visible before its text is set. The check below then decides whether
        // it stays visible.
        holder.monthTitle.setVisibility(View.VISIBLE);
        TradeRecord trade = trades.get(position);
        holder.monthTitle.setText(trade.month + "月");
        // When the record's month equals currentMonth, the header shows the this-month label in
        // place of the month number.
        if (currentMonth == trade.month) {
            holder.monthTitle.setText("本月");
        }

        // The header is hidden when the row above has the same month. With months 5, 5, 4 in that
        // order, headers show on rows 0 and 2 only, so the list must already be grouped by month.
        if (position != 0 && trades.get(position - 1).month == trade.month) {
            holder.monthTitle.setVisibility(View.GONE);
        } else {
            holder.monthTitle.setVisibility(View.VISIBLE);
        }

        // The amount is divided by 100.0 as a double, so 1234 becomes 12.34 and formats as
        // "12.34".
        String amountText = amountFormat.format(trade.amount / 100.0);
        int color = 0;
        if (trade.tradeType == 1) {
            // Only type 1 rows load a remote avatar. Other rows set a local drawable, so a
            // recycled view is always given a new image.
            ImageLoader.getInstance().displayImage(trade.avatarUrl, holder.avatarView, imageOptions);
            // payType 0 is described as a shopping settlement and any other value as a direct
            // payment. Both include the order number.
            if (trade.payType == 0) {
                holder.descText.setText(trade.name + "-购物结算(订单号:" + trade.orderNo + ")");
            } else {
                holder.descText.setText(trade.name + "-直接付款(订单号:" + trade.orderNo + ")");
            }
            holder.amountText.setText("+" + amountText);
            holder.statusText.setText("交易成功");
            color = context.getResources().getColor(R.color.trade_text);
        } else {
            holder.avatarView.setImageResource(R.drawable.trade_img);
            if (trade.payType == 0) {
                holder.descText.setText("提现(订单号:" + trade.orderNo + ")");
            } else {
                holder.descText.setText("提现(直接付款号:" + trade.orderNo + ")");
            }
            holder.amountText.setText("-" + amountText);
            // state 1 means the withdrawal is still in progress and is shown in red. Every other
            // state shows as succeeded in the trade text color.
            if (trade.state == 1) {
                holder.statusText.setText("提现中");
                color = Color.RED;
            } else {
                holder.statusText.setText("提现成功");
                color = context.getResources().getColor(R.color.trade_text);
            }
        }
        // Each branch above assigns color, so the initial 0 never reaches the view.
        holder.statusText.setTextColor(color);
        // The time goes to DateUtil.formatSecondsTime with a month-and-day pattern, so the year is
        // not shown.
        String formattedTime = DateUtil.formatSecondsTime(trade.time, "MM月dd日");
        holder.dateText.setText(formattedTime);

        return convertView;
    }

    public final class ViewHolder {
        public TextView monthTitle;
        public ImageView avatarView;
        public TextView descText;
        public TextView dateText;
        public TextView amountText;
        public TextView statusText;
    }
}
