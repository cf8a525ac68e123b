/*
 * Opens a SelectPopup over a goods' candidate subGoods, passing its current rank. The chosen index
 * is handled by PopupResultListener, which reads this listener's goods and name label.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.widget.TextView;

import app.model2.Goods;

import com.obnovia.xunxin.biz.qqcg.view.popup.SelectPopup;

class SpecClickListener implements View.OnClickListener {

	final RemoveSpecActivity context;
	final Goods goods;
	final TextView name;

	SpecClickListener(RemoveSpecActivity context, Goods goods, TextView name){
		this.context = context;
		this.goods = goods;
		this.name = name;
	}

	@Override
	public void onClick(View v) {

		new SelectPopup(context, goods.subGoods, goods.rank, new PopupResultListener(this));

	}

}
