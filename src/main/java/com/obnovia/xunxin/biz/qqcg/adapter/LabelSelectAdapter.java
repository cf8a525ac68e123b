/*
 * Lists SupplierContact entries as rows showing supplier name, contact name and phone, with an
 * icon whose background reflects each entry's selected flag. setItems swaps in a new list and
 * refreshes the view, and a list that was never set counts as zero rows. getView reuses recycled
 * rows through the LabelHolder kept in each view's tag and builds new rows with createView.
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

import app.model2.SupplierContact;

import java.util.List;

public class LabelSelectAdapter extends BaseAdapter {
    private Context context;
    private List<SupplierContact> items = null;

    public LabelSelectAdapter(Context context) {
            super();
            this.context = context;
    }

    /**
     * Inflates one row and stores its holder as the view tag, which getView reads back for both
     * new and recycled rows.
     */
    private View createView(int position) {
    	LabelHolder vh = new LabelHolder();
    	View view = LayoutInflater.from(context).inflate(R.layout.goods_jyfsgx_item, null);
    	vh.label1 = (TextView) view.findViewById(R.id.label_1);
    	vh.label2 = (TextView) view.findViewById(R.id.label_2);
    	vh.label3 = (TextView) view.findViewById(R.id.label_3);
    	vh.selectIcon = (ImageView) view.findViewById(R.id.select_iv);
    	view.setTag(vh);
    	return view;
    }

    public void setItems(List<SupplierContact> items) {
    	this.items = items;
		notifyDataSetChanged();
    }

    @Override
    public int getCount() {
            return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
            return items.get(position);
    }

    @Override
    public long getItemId(int position) {
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    if (v == null) {
	            v = createView(position);
	    }
	
	    final LabelHolder holder = (LabelHolder) v.getTag();
	    final SupplierContact supplier = items.get(position);
	    
	    if (holder != null) {
			holder.label1.setText(supplier.supplierName);
    		holder.label2.setText(supplier.linkName);
    		holder.label3.setText(supplier.linkTel);
			// Both branches set the background, so a recycled row never keeps the previous entry's
			// selection look.
			if(supplier.selected) holder.selectIcon.setBackgroundResource(R.drawable.goods_select_item);  
			else holder.selectIcon.setBackgroundResource(R.drawable.stroke_gray_r7);  
	    }  
	    return v;
    }
    
	@Override  
    public void notifyDataSetChanged() {  
		super.notifyDataSetChanged();  
    }  
    
	static class LabelHolder{  
		private TextView label1;
		private TextView label2;
		private TextView label3;
		private ImageView selectIcon;

    }

}
