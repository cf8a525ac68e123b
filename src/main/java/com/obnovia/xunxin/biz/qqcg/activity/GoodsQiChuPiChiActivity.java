/*
 * Lets the user view, add, edit and delete the opening-stock batches of one warehouse stock
 * record, then writes their summed stock back to that record. The caller passes the record and a
 * listener through static fields set by start() before the activity launches, so start() must be
 * used rather than a bare intent. Every batch row is wired the same way: tapping it reopens the
 * batch popup for editing, and a long press asks before deleting. The back button totals the
 * batches into the record, notifies the listener and closes.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.StockBatch;
import app.model2.WarehouseStock;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.AddBatchPopup;
import com.obnovia.xunxin.biz.qqcg.view.popup.SureCancelPopup;

public class GoodsQiChuPiChiActivity extends BaseActivity2{
	
	/**
	 * Shared with the caller: edits to its batch list are made in place on the caller's object. It
	 * is cleared in onDestroy when the activity finishes.
	 */
	static WarehouseStock stockInfo;
	
	public interface OnBatchChangedListener{
		public void onChanged();
	}
	
	/**
	 * Not cleared in onDestroy, so it keeps whatever listener the last start() call passed,
	 * including null.
	 */
	private static OnBatchChangedListener changeListener;
	
	/**
	 * Both statics are assigned before startActivity, because onCreate reads stockInfo and
	 * finishes at once if it is null.
	 */
	public static void start(Context context,WarehouseStock stock,OnBatchChangedListener listener){
		Intent intent = new Intent(context,GoodsQiChuPiChiActivity.class);
		stockInfo = stock;
		
		changeListener=listener;
		
		context.startActivity(intent);
	}
	
	Context context;
	
	LinearLayout listLayout;
	LinearLayout emptyLayout;
	
	/** 设置标题栏. */
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("期初批次", Color.rgb(255, 255, 255));
		
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				// Rebuilds the record's total from scratch on every back press, e.g. batches of 10
				// and 5.5 give initStock 15.5; an empty list gives 0.
				double tempSum=0;
				for(int i=0;i < stockInfo.batchList.size();i++){
					tempSum=tempSum+stockInfo.batchList.get(i).initStock;
				}
				stockInfo.initStock=tempSum;
				if(changeListener != null){
					changeListener.onChanged();
				}
				finish();
			}
		});
		titleBar.setRightButton("   添加  ", new View.OnClickListener() {
			public void onClick(View v) {
				final StockBatch batch = new StockBatch();
				// The true flag is the only difference from the row-click call below, which passes
				// false for an existing batch; the batch is added to the list only after the user
				// confirms.
				new AddBatchPopup(context).showWithData(batch, true, new AddBatchPopup.OnConfirmListener() {
					public void onConfirm() {
						stockInfo.batchList.add(batch);
						
						// Builds the new row exactly as showBatches does, so rows added here
						// behave the same as rows loaded at start.
						final View view = LayoutInflater.from(context).inflate(R.layout.goods_qichu_pichi_item, null);
						final TextView batchText = (TextView)view.findViewById(R.id.batch);
						batchText.setText(batch.batch);
						final TextView initStockText = (TextView)view.findViewById(R.id.init_stock);
						initStockText.setText(""+batch.initStock);
						final TextView productionDateText = (TextView)view.findViewById(R.id.production_date_text);
						if (!TextUtils.isEmpty(batch.productionDateText)){
							productionDateText.setText(batch.productionDateText+"生产");
						}else{
							productionDateText.setText("");
						}
						// The popup edits the same batch object in place, so on confirm the row
						// only needs its three texts redrawn from it.
						view.setOnClickListener(new View.OnClickListener(){

							public void onClick(View v) {
								new AddBatchPopup(context).showWithData(batch, false, new AddBatchPopup.OnConfirmListener() {
									public void onConfirm() {
										batchText.setText(batch.batch);
										initStockText.setText(""+batch.initStock);
										if (!TextUtils.isEmpty(batch.productionDateText)){
											productionDateText.setText(batch.productionDateText+"生产");
										}else{
											productionDateText.setText("");
										}
									}
								});
							}
						});
						view.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View arg0) {
								new SureCancelPopup(context).show("确认删除该批次么？", new SureCancelPopup.SureCancelCallback(){
									public void onConfirm() {
										listLayout.removeView(view);
										stockInfo.batchList.remove(batch);
										// Once the last batch is removed, the placeholder comes
										// back.
										if (stockInfo.batchList.size() <=0){
											emptyLayout.setVisibility(View.VISIBLE);
										}
									}
								});
								return true;
							}
						});
						listLayout.addView(view);
						// Hides the placeholder, since the list now has at least one batch.
						emptyLayout.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	
	/**
	 * Inflates one row per existing batch in list order. Each row's listeners capture its own
	 * batch and view, so deleting one row leaves the others' handlers intact.
	 */
	private void showBatches(){
		listLayout = (LinearLayout)this.findViewById(R.id.list_ll);
		emptyLayout = (LinearLayout)this.findViewById(R.id.empty_ll);
		// With no batches, the placeholder keeps whatever visibility the layout gives it.
		if (stockInfo.batchList.size() >0){
			emptyLayout.setVisibility(View.GONE);
		}
		for (int i=0;i<stockInfo.batchList.size();i++){
			final StockBatch batch = stockInfo.batchList.get(i);
			final View view = LayoutInflater.from(context).inflate(R.layout.goods_qichu_pichi_item, null);
			final TextView batchText = (TextView)view.findViewById(R.id.batch);
			batchText.setText(batch.batch);
			final TextView initStockText = (TextView)view.findViewById(R.id.init_stock);
			initStockText.setText(""+batch.initStock);
			final TextView productionDateText = (TextView)view.findViewById(R.id.production_date_text);
			if (!TextUtils.isEmpty(batch.productionDateText)){
				productionDateText.setText(batch.productionDateText+"生产");
			}else{
				productionDateText.setText("");
			}
			
			view.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					new AddBatchPopup(context).showWithData(batch, false, new AddBatchPopup.OnConfirmListener() {
						public void onConfirm() {
							batchText.setText(batch.batch);
							initStockText.setText(""+batch.initStock);
							if (!TextUtils.isEmpty(batch.productionDateText)){
								productionDateText.setText(batch.productionDateText+"生产");
							}else{
								productionDateText.setText("");
							}
						}
					});
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View arg0) {
					new SureCancelPopup(context).show("确认删除该批次么？", new SureCancelPopup.SureCancelCallback(){
						public void onConfirm() {
							listLayout.removeView(view);
							stockInfo.batchList.remove(batch);
							if (stockInfo.batchList.size() <=0){
								emptyLayout.setVisibility(View.VISIBLE);
							}
						}
					});
					return true;
				}
			});
			listLayout.addView(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the shared record there is nothing to show, for example when the activity is
		// started without start() or after the field was cleared.
		if (stockInfo == null) {
			finish();
			return;
		}
		setContentView(R.layout.goods_qichupichi_activity);
		
		context=this;
		
		setupTitleBar();
		showBatches();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only clears the shared record when the activity is really ending, not when it is
		// destroyed to be recreated.
		if (isFinishing()) {
			//清除引用
			stockInfo=null;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
