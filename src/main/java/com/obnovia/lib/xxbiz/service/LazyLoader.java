package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Seller;
import app.net.SellerSync;

/**
 * Wraps one SellerSync that is created on the first call and then reused.
 */
public class LazyLoader {

	public SellerSync loader = null;
	public Context context = null;
	public Handler handler = null;
	public int type = 0;

	public LazyLoader(Context context) {
		this.context = context;
	}

	public LazyLoader(Context context, Handler handler, int type) {
		this.context = context;
		this.handler = handler;
		this.type = type;
	}

	public void loadItem(int storeid) {
		if (loader == null) {
			// Every method builds the loader with the handler and type given to the constructor,
			// and later calls reuse that loader.
			loader = new SellerSync(context, handler, type);
		}
		loader.requestMallSellers(storeid);
	}

	public void pushItem(int shopid) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.requestSellerSync(shopid);
	}

	public void loadItemRange(int begin, int end) {
		if (loader == null) {
			// The loader is built with the handler and type given to the constructor.
			loader = new SellerSync(context, handler, type);
		}
		loader.deleteSeller(begin, end);
	}

	public void loadTask(Seller task) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.addSeller(task);
	}

	public void pushItemRange(int storeId, int startId) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateConsult(storeId, startId);
	}

	public void pushTask(Seller task) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateSellerMember(task);
	}

	public void syncRange(int sellerId, int storeId) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateSellerService(sellerId, storeId);
	}
}
