/*
 * Forwards present add, update, delete and sync calls to a PresentHttpInterface client created on
 * first use from the context, handler and mode given at construction, and reused afterwards. The
 * one-argument constructor leaves handler null and mode 0, so its client gets no handler unless a
 * client is assigned to the public client field first.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Present;
import app.net.PresentHttpInterface;

public class TaskHelper {

	public TaskHelper(Context context) {
		this.context = context;
	}

	public TaskHelper(Context context, Handler handler, int what) {
		this.context = context;
		this.handler = handler;
		this.mode = what;
	}

	public Context context;

	public PresentHttpInterface client = null;
	private Handler handler = null;
	private int mode = 0;

	public void deletePresent(int presentId) {
		if (client == null) {
			client = new PresentHttpInterface(context, handler, mode);
		}
		client.deletePresent(presentId);
	}

	public void addPresent(Present present) {
		if (client == null) {
			client = new PresentHttpInterface(context, handler, mode);
		}
		client.addPresent(present);
	}

	public void syncPresents(String version) {
		if (client == null) {
			client = new PresentHttpInterface(context, handler, mode);
		}
		client.syncPresents(version);
	}

	public void updatePresent(Present present) {
		if (client == null) {
			client = new PresentHttpInterface(context, handler, mode);
		}
		client.updatePresent(present);
	}

}
