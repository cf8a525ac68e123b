/*
 * Shows goods that carry a promotion, one Goods2 per row, with prices, stock, time window, an
 * expired badge, and edit and delete actions. setItems stores the list and, through
 * initCheckedPositions, marks rows whose qianggouEndTime has passed. Edit and delete both branch
 * on specOpen: value 1 opens GoodsAddActivity or closes the promotion through GoodsApi, and any
 * other value opens SalesEditorActivity or deletes through SalesUploader. Both delete paths report
 * to the handler given to the constructor.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsAddActivity;
import com.obnovia.xunxin.biz.qqcg.activity.MainFrame;
import com.obnovia.xunxin.biz.qqcg.activity.SalesEditorActivity;

import app.model2.Goods2;
import app.model2.Sale;
import app.net.GoodsApi;
import app.broadcast.StorePrefs;
import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 促销列表适配器
 */
public class SalesListAdapter extends BaseAdapter {
	private Context context;
	public List<Goods2> items = null;
	public Map<Integer, Boolean> checkedPositions = null;

	/**
	 * Evaluated during construction while items is still null, so it starts at 0. getCount
	 * refreshes it on every call.
	 */
	public int count =  (items == null) ? 0 : items.size();
	/**
	 * -1 until a delete is confirmed, then the position of that row.
	 */
	public int selectedPosition = -1;
	private SalesUploader salesService;
	/**
	 * Holds one Sale at a time: it is cleared and refilled with the goods' promotion before each
	 * SalesUploader delete.
	 */
	private List<Sale> pendingDeletes = new ArrayList<Sale>();
	private Handler handler = null;
	/**
	 * Passed unchanged to the GoodsApi and SalesUploader calls.
	 */
	private int mode = 0;

	public SalesListAdapter(Context context,Handler mHandler,int mode){
		this.context = context;
		salesService = new SalesUploader(context, mHandler);
		handler = mHandler;
		this.mode = mode;
		new DecimalFormat("0.00");
	}

	public List<Goods2> getItems() {
		return items;
	}
	/**
	 * position is stored in selectedPosition only on confirm, after the delete request has been
	 * started.
	 */
	private void confirmDelete(final Goods2 goods, final int position){

		final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsSalesFragment", 1);
		dialog.setMessage("确定删除此促销项？\n（删除后将无法恢复）");
		dialog.setTitle("");

		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener(){
			@Override
			public void onClick() {
				dialog.dismiss();
				pendingDeletes.clear();
				pendingDeletes.add(goods.promotion);
				MainFrame.getInstance().contentLayout.setVisibility(View.VISIBLE);
				// specOpen 1 closes the promotion through GoodsApi with the whole goods; otherwise
				// the one-element pendingDeletes list goes to SalesUploader.
				if(goods.specOpen == 1){
					new GoodsApi(context,handler,mode).closePromotion(goods);
				}else{
					salesService.deleteSales(pendingDeletes, handler, mode);
				}

				selectedPosition = position;

			}

		}, "确定");

		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener(){
			@Override
			public void onClick() {
				dialog.dismiss();
			}

		}, "取消");

		dialog.show();
	}

	/**
	 * Only expired rows get an entry, set to true. Active rows have no key at all, not a false
	 * value. qianggouEndTime is compared with the current time in milliseconds.
	 */
	private void initCheckedPositions(){
		checkedPositions = new HashMap<Integer, Boolean>();
		if(items!=null){
			long now = new Date().getTime();
			for(int i=0; i<items.size(); i++){

				if(items.get(i).qianggouEndTime<=now){
					checkedPositions.put(i, true);

				}

			}
		}
	}
	/**
	 * Does not redraw; the caller calls notifyDataSetChanged after swapping the list.
	 */
	public void setItems(List<Goods2> items) {
		this.items = items;
		initCheckedPositions();
	}
	@Override
	public int getCount() {
		count =  (items == null) ? 0 : items.size();
		return count;
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Takes seconds since the epoch, multiplies by 1000 for Calendar, and compares the year with
	 * the current one.
	 */
	private static boolean isCurrentYear(long seconds) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(seconds * 1000L);
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	static class SalesViewHolder {
		TextView nameView;
		TextView newPriceView;
		TextView priceView;
		ImageView imageView;
		TextView stockView;
		TextView startTimeView;
		TextView endTimeView;
		LinearLayout editView;
		LinearLayout deleteView;
		ImageView passView;
		View headView;

		View endView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View listItemView = null;

		SalesViewHolder holder = null;

		if(convertView == null) {
			listItemView = LayoutInflater.from(context).inflate(R.layout.goodssales_listitem, null);
			holder = new SalesViewHolder();

			holder.nameView = (TextView) listItemView.findViewById(R.id.sales_name_tv);
			holder.newPriceView = (TextView) listItemView.findViewById(R.id.sales_newprice_tv);
			holder.priceView = (TextView) listItemView.findViewById(R.id.sales_price_tv);
			holder.imageView = (ImageView) listItemView.findViewById(R.id.sales_imageview);
			holder.stockView = (TextView) listItemView.findViewById(R.id.sales_cunnum_tv);
			holder.startTimeView = (TextView) listItemView.findViewById(R.id.sales_stime_tv);
			holder.endTimeView = (TextView) listItemView.findViewById(R.id.sales_etime_tv);
			ImageView editIcon = (ImageView) listItemView.findViewById(R.id.goodssales_editor_tv);
			ImageView deleteIcon = (ImageView) listItemView.findViewById(R.id.goodssales_delete_tv);
			holder.editView = (LinearLayout) listItemView.findViewById(R.id.goodssales_editor_ll);
			holder.deleteView = (LinearLayout) listItemView.findViewById(R.id.goodssales_delete_ll);
			holder.passView = (ImageView) listItemView.findViewById(R.id.goodssales_pass_iv);
			LinearLayout footlayout = (LinearLayout) listItemView.findViewById(R.id.sales_buttom_editor);

			holder.headView = listItemView.findViewById(R.id.sales_head_view);
			holder.endView = listItemView.findViewById(R.id.sales_end_view);

			listItemView.setTag(holder);
		} else {
			listItemView = convertView;
			holder = (SalesViewHolder) listItemView.getTag();
		}
		// The first row shows the head spacer and the last row shows the end spacer. A single-row
		// list shows both, because the last-row branch keeps the head when position is 0. Middle
		// rows hide both, which matters for recycled rows.
		if(position == 0){//第一项
			holder.headView.setVisibility(View.VISIBLE);
			holder.endView.setVisibility(View.GONE);
		}
		if(position == items.size()-1) {//最后一项
			if(position !=0) {
				holder.headView.setVisibility(View.GONE);
			}
			holder.endView.setVisibility(View.VISIBLE);
		}
		if(position != 0 && position != items.size()-1) {
			holder.headView.setVisibility(View.GONE);
			holder.endView.setVisibility(View.GONE);
		}

		final Goods2 goods = items.get(position);
		holder.nameView.setText(goods.goodsName);
		// With specOpen 1, the goods' price text and its originalPriceRange are shown. Otherwise
		// the promotion's newPrice and the goods' goodsPrice are shown, each prefixed with the
		// store currency symbol.
		if(goods.specOpen == 1){
			holder.newPriceView.setText(StorePrefs.getInstance().getCurrencySymbol() + goods.getPriceText());
			holder.priceView.setText(goods.originalPriceRange);
		}else{
			holder.newPriceView.setText(StorePrefs.getInstance().getCurrencySymbol() + goods.promotion.newPrice);
			holder.priceView.setText(StorePrefs.getInstance().getCurrencySymbol() + goods.goodsPrice);
		}
		// Uses the first image URL when there is one, else a fixed drawable, so a recycled row
		// never keeps an earlier image.
		if(goods.getImageUrls().size()>0){
			ImageLoader.getInstance().displayImage(goods.getImageUrls().get(0), holder.imageView,XunXinBizApplication.getInstance().goodsImageOptions);
		}else{
			holder.imageView.setImageResource(R.drawable.commom_goods);
		}
		holder.stockView.setText(String.valueOf(goods.promotion.salesNum));

		// isLongTime 0 shows the promotion's start and end. Otherwise the start is createTime, or
		// a no-limit label when createTime is 0, and the end always reads no limit.
		if(goods.promotion.isLongTime == 0){//不是长期
			String startTime = DateUtil.formatSecondsTime(goods.promotion.startTime, "yyyy-MM-dd HH:mm");
			String endTime = DateUtil.formatSecondsTime(goods.promotion.endTime, "yyyy-MM-dd HH:mm");

			// Both times are compared by calendar year in the local time zone. When both fall in
			// the current year, the leading "yyyy-" is cut off, leaving "MM-dd HH:mm".
			if(isCurrentYear(goods.promotion.startTime)
					&&isCurrentYear(goods.promotion.endTime)){
				startTime = startTime.substring(5, startTime.length());
				endTime = endTime.substring(5, endTime.length());
			}
			holder.startTimeView.setText(startTime);
			holder.endTimeView.setText(endTime);
		}else{//长期
			if(goods.promotion.createTime == 0){
				holder.startTimeView.setText("无期限");
			}else{
				String startTime = DateUtil.formatSecondsTime(goods.promotion.createTime, "yyyy-MM-dd HH:mm");
				// Same-year trimming as for the timed case, applied to createTime alone.
				if(isCurrentYear(goods.promotion.createTime)){
					startTime = startTime.substring(5, startTime.length());
				}
				holder.startTimeView.setText(startTime);
			}

			holder.endTimeView.setText("无期限");
		}

		// endTime is in seconds, so the clock is divided by 1000 first. At 5,000,500 ms, now is
		// 5000 s: an endTime of 4999 shows the expired badge, but 5000 does not. Long-term
		// promotions never show it.
		if(goods.promotion.endTime<System.currentTimeMillis()/1000 && goods.promotion.isLongTime == 0){
			holder.passView.setVisibility(View.VISIBLE);
		}else{
			holder.passView.setVisibility(View.GONE);
		}
		holder.editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the goods again by position at click time. Goods2 travels as an Intent
				// extra under "goodsBean", so it is Serializable or Parcelable.
				final Goods2 local = items.get(position);
				if(local.specOpen == 1){
					Intent intent = new Intent();
					intent.setClass(context, GoodsAddActivity.class);
					intent.putExtra("goodsBean", local);
					context.startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(context, SalesEditorActivity.class);
					intent.putExtra("salesone", items.get(position).promotion);
					context.startActivity(intent);
				}

			}
		});

		holder.deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the goods and position captured when this row was last bound.
				confirmDelete(goods, position);
			}
		});

		return listItemView;
	}
}
