/*
 * Stores the index picked in the selection popup as the goods' rank and, when that index is within
 * subGoods, shows that entry's specsName in the row's label.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import com.obnovia.xunxin.biz.qqcg.view.popup.SelectPopup;

class PopupResultListener implements SelectPopup.ResultListener {
	final SpecClickListener specListener;

	PopupResultListener(SpecClickListener specListener){
		this.specListener = specListener;
	}

	@Override
	public void onResult(int idx) {
		specListener.goods.rank = idx;
		if (idx < specListener.goods.subGoods.size()){
			specListener.name.setText(specListener.goods.subGoods.get(idx).specsName);
		}
	}
}
