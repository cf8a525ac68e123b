/*
 * Shows the name of each MapMarkerInfo in a list, reusing rows through a holder kept in the view's
 * tag. The constructor stores the caller's list reference as it is. Later changes the caller makes
 * to that same list appear once the adapter is notified, because no setter exists.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.MapMarkerInfo;

import java.util.List;

public class NearStoreAdapter extends BaseAdapter {
    private Context context;
    private List<MapMarkerInfo> items;

    public NearStoreAdapter(Context context, List<MapMarkerInfo> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated once. The holder then lets recycled rows skip the findViewById lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nearstore_item, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapMarkerInfo item = items.get(position);
        holder.nameText.setText(item.getName());

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
    }
}
