/*
 * Lists PrintConfig entries, each showing printName and a colored state label. setPrinters only
 * swaps the list reference, so the caller must call notifyDataSetChanged to redraw. getCount
 * reports zero until a list is set.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.PrintConfig;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

	private Context context;
	private List<PrintConfig> printers = null;
	
	public PrinterListAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setPrinters(List<PrintConfig> printers) {
		this.printers = printers;
	}

	@Override
	public int getCount() {
		return printers == null ? 0 : printers.size();
	}

	@Override
	public Object getItem(int position) {
		// printers is null until setPrinters is called, so this requires that call first.
		return printers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the two text views on the row so that recycled rows skip findViewById.
	 */
	static class PrinterViewHolder{
		public TextView nameView;
		public TextView stateView;
		
	}
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		PrinterViewHolder holder = null;
		View ll = null;
		if(convertview==null){

			ll = LayoutInflater.from(context).inflate(R.layout.print_list_item_ll, null);
			holder = new PrinterViewHolder();
			holder.nameView = (TextView) ll.findViewById(R.id.print_name_tv);
			holder.stateView = (TextView) ll.findViewById(R.id.print_state_tv);
			TextView lookView = (TextView) ll.findViewById(R.id.look_tv);

			ll.setTag(holder);
		}else{
			ll = convertview;
			holder = (PrinterViewHolder) ll.getTag();
		}
		// The label depends on two fields. An empty memo gives the not-bound state whatever spare1
		// holds. Otherwise spare1 of 0 means not connected and any other value means connected.
		// Each state sets its own text and background drawable.
		PrintConfig p = printers.get(position);
		holder.nameView.setText(p.printName);
		if(TextUtils.isEmpty(p.memo)){//未绑定
			holder.stateView.setText("未绑定");
			holder.stateView.setBackground(context.getResources().getDrawable(R.drawable.print_state3_bg));
		}else{
			if(p.spare1 == 0){//未连接
				holder.stateView.setText("未连接");
				holder.stateView.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
			}else{//已连接
				holder.stateView.setText("已连接");
				holder.stateView.setBackground(context.getResources().getDrawable(R.drawable.print_state2_bg));
			}
		}
		
		return ll;
	}

}
