/*
 * Gives lazy access to a SellerSync for seller requests. Each of the seven public methods makes
 * sure the loader exists, then forwards its arguments unchanged. The one-argument constructor
 * leaves handler null and type 0, and that is how SyncManager builds it for its background seller
 * syncs.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Seller;
import app.net.SellerSync;

public class LazyLoader {

	public SellerSync loader = null;
	public Context context = null;
	/**
	 * Public, but read only when the loader is first built, so changing handler or type after the
	 * first request does not affect the loader already in use.
	 */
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

	public void requestMallSellers(int channelId) {
		if (loader == null) {
			// Every method builds the loader with the handler and type given to the constructor,
			// and later calls reuse that loader.
			loader = new SellerSync(context, handler, type);
		}
		loader.requestMallSellers(channelId);
	}

	public void requestSellerSync(int storeId) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.requestSellerSync(storeId);
	}

	public void deleteSeller(int sellerId, int memberId) {
		if (loader == null) {
			// The loader is built with the handler and type given to the constructor.
			loader = new SellerSync(context, handler, type);
		}
		loader.deleteSeller(sellerId, memberId);
	}

	public void addSeller(Seller seller) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.addSeller(seller);
	}

	/**
	 * Both seller ids are passed through in the order given.
	 */
	public void updateConsult(int sellerId1, int sellerId2) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateConsult(sellerId1, sellerId2);
	}

	public void updateSellerMember(Seller seller) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateSellerMember(seller);
	}

	public void updateSellerService(int sellerId, int isServer) {
		if (loader == null) {
			loader = new SellerSync(context, handler, type);
		}
		loader.updateSellerService(sellerId, isServer);
	}
}
