/*
 * Syncs and updates advertisements through one AdvertiseSyncInterface client, built on first use
 * from the context, handler and mode set at construction and reused afterwards. With the
 * one-argument constructor handler is null and mode 0, and a client assigned to the public field
 * beforehand is used as is.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Advertise;
import app.net.AdvertiseSyncInterface;

import java.util.ArrayList;

public class ServiceRequestHelper {

	public Context context;
	public ServiceRequestHelper(Context context){
		this.context = context;
	}
	public ServiceRequestHelper(Context context, Handler handler, int what){
		this.context = context;
		this.handler = handler;
		this.mode = what;
	}


	public AdvertiseSyncInterface client = null;
	private Handler handler = null;
	private int mode = 0;
	public void syncAdvertises(){
		if(client == null){
			client = new AdvertiseSyncInterface(context, handler, mode);
		}
		client.syncAdvertises();
	}
	public void updateAdvertises(ArrayList<Advertise> advertises){
		if (client == null) {
			client = new AdvertiseSyncInterface(context, handler, mode);
		}
		client.updateAdvertises(advertises);
	}
}
