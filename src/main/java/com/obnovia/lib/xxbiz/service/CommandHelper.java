/*
 * Forwards exchange delete, update and sync calls to an ExchangeHttp client. The client is built
 * on the first call from the context, handler and mode set at construction, and then reused, so
 * changing handler or mode afterwards does not reach it. The one-argument constructor leaves
 * handler null and mode 0.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.PresentExchange;
import app.net.ExchangeHttp;

public class CommandHelper {

	public Context context;

	public CommandHelper(Context context) {
		this.context = context;
	}

	public CommandHelper(Context context, Handler handler, int what) {
		this.context = context;
		this.handler = handler;
		this.mode = what;
	}

	public ExchangeHttp client = null;
	public Handler handler = null;
	public int mode = 0;

	public void deleteExchange(int exchangeId) {
		if (client == null) {
			client = new ExchangeHttp(context, handler, mode);
		}
		client.deleteExchange(exchangeId);
	}

	public void updateExchange(PresentExchange exchange) {
		if (client == null) {
			client = new ExchangeHttp(context, handler, mode);
		}
		client.updateExchange(exchange);
	}

	public void syncExchange(String version) {
		if (client == null) {
			client = new ExchangeHttp(context, handler, mode);
		}
		client.syncExchange(version);
	}

}
