/*
 * Holds a SignSync that is built from the stored context, handler and type on the first
 * requestSign or deleteSign call and reused afterwards. Both methods forward their arguments, so
 * the one-argument constructor gives a fetcher with a null handler and type 0.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.net.SignSync;

public class LazyFetcher {
	public SignSync fetcher = null;
	public Context context = null;
	private Handler handler = null;
	private int type = 0;

	public LazyFetcher(Context context) {
		this.context = context;
	}

	public LazyFetcher(Context context, Handler handler, int type) {
		this.context = context;
		this.handler = handler;
		this.type = type;
	}

	public void requestSign(int signId) {
		if (fetcher == null) {
			fetcher = new SignSync(context, handler, type);
		}
		fetcher.requestSign(signId);
	}

	public void deleteSign(int signId, int all) {
		if (fetcher == null) {
			fetcher = new SignSync(context, handler, type);
		}
		fetcher.deleteSign(signId, all);
	}
}
