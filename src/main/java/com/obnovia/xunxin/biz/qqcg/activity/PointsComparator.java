/*
 * Orders goods categories by their sort field ascending, so smaller values come first.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import app.model2.GoodsCategory;

import java.util.Comparator;

class PointsComparator implements Comparator<GoodsCategory> {

	@Override
	public int compare(GoodsCategory lhs, GoodsCategory rhs) {
		return lhs.sort - rhs.sort;
	}

}
