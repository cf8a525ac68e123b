/*
 * Issues goods-class, area and goods-class-sync requests through three clients created on first
 * use. Context and all clients are static, so every instance shares them: each constructor call
 * replaces the shared context, while a client already built keeps the context it was created with.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;

import app.net.AreaHttp;
import app.net.GoodsApi;
import app.net.GoodsClassHandler;

public class NoticeFacade {
	public static Context context;
	public static GoodsClassHandler goodsClassClient;
	public static GoodsApi goodsClient;
	public static AreaHttp areaClient;

	public NoticeFacade(Context context) {
		this.context = context;
	}

	public void requestAllClasses() {
		if (goodsClassClient == null) {
			goodsClassClient = new GoodsClassHandler(context, null, 0);
		}
		goodsClassClient.requestAllClasses();
	}

	public void syncArea(String version) {
		if (areaClient == null) {
			areaClient = new AreaHttp(context, null, 0);
		}
		areaClient.syncArea(version);
	}

	public void syncGoodsClass(String version) {
		if (goodsClient == null) {
			goodsClient = new GoodsApi(context, null, 0);
		}
		goodsClient.syncGoodsClass(version);
	}
}
