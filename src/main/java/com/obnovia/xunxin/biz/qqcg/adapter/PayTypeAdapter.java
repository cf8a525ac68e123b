/*
 * Adapts a list of payment types, each a WorkSpace, to grid cells for a sortable grid. The cells
 * show an icon chosen by the type's name.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.xunxin.biz.qqcg.R;
import app.model2.WorkSpace;

import java.util.List;

/**
 * 支付方式List适配器
 */
public class PayTypeAdapter extends SortableGridAdapter {

	private List<WorkSpace> payTypes;
	private LayoutInflater inflater = null;

	private Context context;

	public PayTypeAdapter(Context context, List<WorkSpace> shopItems,
			PayTypeCallback callback) {
		// The same list goes to SortableGridAdapter together with 4. The callback argument is not
		// stored.
		super(context, shopItems, 4);
		this.context = context;
		this.payTypes = shopItems;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class PayTypeViewHolder {
		ImageView payIcon;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (payTypes != null) ? payTypes.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayTypeViewHolder holder = null;
		// A new cell is inflated only when there is no recycled view, and its icon view is cached
		// in a holder kept in the tag.
		if (convertView == null) {
			holder = new PayTypeViewHolder();
			convertView = inflater.inflate(R.layout.paytype_gridview_item,
					parent, false);
			holder.payIcon = (ImageView) convertView.findViewById(R.id.pay_iv);
			convertView.setTag(holder);
		} else {
			holder = (PayTypeViewHolder) convertView.getTag();
		}

		// The name is compared with equals on the literal, so a null name falls to the last branch
		// instead of throwing.
		String payTypeName = payTypes.get(position).name;

		// A name outside these five clears the icon, so a recycled view shows no stale image.
		if ("wxpay".equals(payTypeName)) {// 微信
			holder.payIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.store_wx_pay));
		} else if ("cashpay".equals(payTypeName)) {// 现金
			holder.payIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.store_nopay));
		} else if ("unionpay".equals(payTypeName)) {// 银联
			holder.payIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.unionpay));
		} else if ("balancepay".equals(payTypeName)) {// 余额
			holder.payIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.store_balancepay));
		} else if ("alipay".equals(payTypeName)) {// 支付宝
			holder.payIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.store_alipay));
		} else {
			holder.payIcon.setImageDrawable(null);
		}

		return convertView;
	}

	public interface PayTypeCallback {

	}

}
