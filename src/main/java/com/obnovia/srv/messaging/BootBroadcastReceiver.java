/*
 * Starts WIMService inside this app's package whenever a broadcast arrives. For the once-a-minute
 * TIME_TICK action it first scans the running services and does nothing if one with WIMService's
 * class name is already running. Any other action starts the service without checking.
 */
package com.obnovia.srv.messaging;

import java.util.List;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 系统服务广播接收，用于启动IM服务
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = null;
		if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
	        boolean isServiceExist = false;

	        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
	            // The match uses this exact class-name string, so moving or renaming WIMService
	            // without updating the literal makes every tick start it.
	            if ("com.obnovia.srv.messaging.WIMService".equals(serviceInfo.service.getClassName()))
	            	isServiceExist = true;
	        }
	        if (isServiceExist)
	            return;
	        
			serviceIntent = new Intent(context, WIMService.class);
		}
		else
			serviceIntent = new Intent(context, WIMService.class);

		// setPackage keeps the explicit intent inside this app's own package.
		context.startService(serviceIntent.setPackage(context.getPackageName()));
	}

}
