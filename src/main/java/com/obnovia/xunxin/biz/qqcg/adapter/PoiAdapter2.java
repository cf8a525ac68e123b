/*
 * Lists map search results by name and address, with a check mark on one selected position.
 * selectedPosition starts at 0 and returns to 0 whenever setPois replaces the list. Neither setter
 * redraws, so the check mark moves on the next redraw.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter2 extends BaseAdapter {
    private int selectedPosition = 0;
    private Context context;
    private List<PoiInfo> pois;


    public PoiAdapter2(Context context, ArrayList<PoiInfo> pois) {
        this.context = context;
        this.pois = pois;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setPois(List<PoiInfo> pois) {
        // Resetting to 0 means the first result of a new list is preselected.
        selectedPosition = 0;
        this.pois = pois;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the PoiInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are looked up once for each new row and are reused from the tag afterwards.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.map_edit_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_check_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.titleView.setText(pois.get(position).name);
        viewHolder.contentView.setText(pois.get(position).address);
        // The checked state is set on every bind, so a recycled row clears its old check mark.
        viewHolder.checkBox.setChecked(selectedPosition == position);

        return convertView;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public CheckBox checkBox;
    }
}
