/*
 * Opens the batch entry screen for one stock row when its batch-mode quantity field is clicked. It
 * keeps the row and its field so PiChiResultListener can redraw the total.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.widget.EditText;

import app.model2.WarehouseStock;
import app.util.MediaUtils;

class PiChiClickListener implements View.OnClickListener{

	final GoodsQiChuActivity activity;
	final WarehouseStock stock;
	final EditText text;

	PiChiClickListener(GoodsQiChuActivity owner, WarehouseStock stock, EditText text) {
		super();
		activity = owner;
		this.stock = stock;
		this.text = text;
	}
	
	@Override
	public void onClick(View v) {
		// Returns without opening anything when isDoubleTap() reports true.
		if (MediaUtils.isDoubleTap()) return;
		GoodsQiChuPiChiActivity.start(activity.context, stock, 
				new PiChiResultListener(this));
	}
}
