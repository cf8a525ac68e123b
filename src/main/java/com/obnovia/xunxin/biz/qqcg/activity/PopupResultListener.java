package com.obnovia.xunxin.biz.qqcg.activity;

import com.obnovia.xunxin.biz.qqcg.view.popup.SelectPopup;

class PopupResultListener implements SelectPopup.ResultListener {
	final SpecClickListener scl;

	PopupResultListener(SpecClickListener scl){
		this.scl = scl;
	}

	@Override
	public void onResult(int idx) {
		// The rank is stored even when out of range. Only the label is guarded, and commitSpecs
		// skips such ranks.
		scl.g.rank = idx;
		if (idx < scl.g.subGoods.size()){
			scl.name.setText(scl.g.subGoods.get(idx).specsName);
		}
	}
}
