/*
 * Shows goods specs as a popup list with at most one highlighted row. setItems copies the given
 * goods into the adapter's own list and redraws. setSelectedPosition only stores the index, so the
 * highlight changes on the next redraw. getView marks the matching row through the icon's selected
 * state.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.Goods;

import java.util.ArrayList;
import java.util.List;

public class PopupSelectAdapter extends BaseAdapter {


    private List<Goods> items = new ArrayList<Goods>();
    
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;
    
    private LayoutInflater inflater;


    public PopupSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }


    public void setItems(List<Goods> items) {
        // Copies into the adapter's own list, so later changes to the caller's list do not show
        // here. A null argument makes addAll throw.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads items directly.
        return null;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_select_item_st, parent, false);
            holder = new ViewHolder();
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }  
        Goods item = items.get(position);
        holder.nameView.setText(item.specsName);
        // Both branches set the selected state, so a recycled row drops its old highlight.
        if(selectedPosition==position){
        	 holder.selectIcon.setSelected(true);
        	
        }else {
        	 holder.selectIcon.setSelected(false);
		}
             
        return convertView;
    }



    static class ViewHolder {
        private TextView nameView;
        private ImageView selectIcon;
        
    }


}
