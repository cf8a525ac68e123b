/*
 * Binds balance-change records to list rows. setData stores the list, getCount reports the public
 * count field, and getView fills a recycled row through a ViewHolder with the member name, type,
 * time, a remark or order number, and a signed, colored amount. The row count and the list are
 * held separately, because setData does not touch count.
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
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.model2.BalanceRecord;
import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class BalanceRecordAdapter extends BaseAdapter{

	private List<BalanceRecord> data=null;
	public int count;
	private Context context;
	
	public BalanceRecordAdapter(Context context){
		// data is still null when this runs, so count starts at 0 on every new adapter.
		count=data==null?0:data.size();
		this.context=context;
	}
	
	public void setData(List<BalanceRecord> data){
		this.data=data;
	}
	@Override
	public int getCount() {
		// Returns the public count field as it stands, without measuring data. getView reads data
		// at each position below count, so count must not exceed the list's size.
		return count;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The five text views are inflated and looked up once for each new row. Recycled rows get
		// them back from the ViewHolder stored as the view's tag.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.balancerecord_listitem, null);
			viewHolder=new ViewHolder();
			viewHolder.memberNameView=(TextView)convertView.findViewById(R.id.balance_membername);
			viewHolder.typeView=(TextView)convertView.findViewById(R.id.balance_typename);
			viewHolder.timeView=(TextView)convertView.findViewById(R.id.balance_createtime);
			viewHolder.remarkView=(TextView)convertView.findViewById(R.id.balance_ps);
			viewHolder.moneyView=(TextView)convertView.findViewById(R.id.balance_money);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		BalanceRecord balanceRecord=data.get(position);
		
		// Prefers the formatted name for memberId. When the formatter returns null or an empty
		// string, the record's own memberName is shown instead.
		String name = NameFormatter.format(balanceRecord.memberId);
	
		if(TextUtils.isEmpty(name)){
			viewHolder.memberNameView.setText(balanceRecord.memberName);
		}else {
			viewHolder.memberNameView.setText(name);
		}
		viewHolder.typeView.setText(String.valueOf(balanceRecord.typeName));
		String createTime = DateUtil.formatSecondsTime(balanceRecord.createTime, "yyyy-MM-dd HH:mm");
		viewHolder.timeView.setText(createTime);
		// Types 1 and 5 put the order number, behind a fixed label, in the remark slot. Every
		// other type shows the free-text remark.
		if(balanceRecord.typeId==1||balanceRecord.typeId==5){
			viewHolder.remarkView.setText("订单编号:"+balanceRecord.orderId);
			
		}else {
			viewHolder.remarkView.setText(balanceRecord.remark);
		}
		
		// Always shows two decimals: 12.5 becomes 12.50, and -3 becomes -3.00, with the minus sign
		// coming from the format itself.
		DecimalFormat df=new DecimalFormat("0.00");
		
		// Only amounts above zero get a leading plus and the balance_money_jia color. Zero takes
		// the else branch, so it shows as 0.00 in the balance_money_jian color.
		if(balanceRecord.money>0){
			viewHolder.moneyView.setText("+"+ df.format(balanceRecord.money));
			viewHolder.moneyView.setTextColor(context.getResources().getColor(R.color.balance_money_jia));
		}else {
			viewHolder.moneyView.setText(String.valueOf(df.format(balanceRecord.money)));
			viewHolder.moneyView.setTextColor(context.getResources().getColor(R.color.balance_money_jian));
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		TextView memberNameView;
		TextView typeView;
		TextView timeView;
		TextView remarkView;
		TextView moneyView;
		
	}

}
