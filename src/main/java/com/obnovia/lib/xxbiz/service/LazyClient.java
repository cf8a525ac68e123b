/*
 * Wraps a StoreHttpInterface that is built on first use. Each of the five request methods creates
 * the interface from the stored context, handler and type if the client field is still null, then
 * forwards one call to it. Every later call on the same instance reuses that one interface.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.StoreInfo;
import app.net.StoreHttpInterface;

public class LazyClient {
	public StoreHttpInterface client = null;
	/**
	 * Static, so constructing any LazyClient replaces the context that every instance passes when
	 * it next builds its interface.
	 */
	public static Context context = null;
	private Handler handler = null;
	private int type = 0;

	public LazyClient(Context context) {
		LazyClient.context = context;
	}

	public LazyClient(Context context, Handler handler, int type) {
		LazyClient.context = context;
		this.handler = handler;
		this.type = type;
	}

	public void checkUpdate() {
		if (client == null) {
			client = new StoreHttpInterface(context, handler, type);
		}
		client.checkUpdate(0);
	}

	public void sendCode(int code) {
		if (client == null) {
			client = new StoreHttpInterface(context, handler, type);
		}
		client.requestAllStoreGrades(code);
	}

	public void updateStore(StoreInfo store) {
		if (client == null) {
			client = new StoreHttpInterface(context, handler, type);
		}
		client.updateStore(store);
	}

	public void updateStoreField(String key, String value) {
		if (client == null) {
			client = new StoreHttpInterface(context, handler, type);
		}
		client.updateStoreField(key, value);
	}

	public void cancel() {
		if (client == null) {
			client = new StoreHttpInterface(context, handler, type);
		}
		client.requestGrade();
	}
	
}
