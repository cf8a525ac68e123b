/*
 * Called back by the batch screen after a change, it rewrites the quantity field from
 * stock.initStock and leaves it blank for zero or less.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

class PiChiResultListener implements GoodsQiChuPiChiActivity.OnBatchChangedListener{

	final PiChiClickListener clickListener;

	PiChiResultListener(PiChiClickListener piChiClickListener) {
		clickListener = piChiClickListener;
	}
	
	@Override
	public void onChanged() {
		if(clickListener.stock.initStock > 0) 
			clickListener.text.setText(clickListener.stock.initStock + "");
		else clickListener.text.setText("");
	}
}
