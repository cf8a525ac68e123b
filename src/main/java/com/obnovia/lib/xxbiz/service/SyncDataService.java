/*
 * Runs as a sticky started service. On each time-tick broadcast, once a minute, it checks the
 * running services for the messaging service class and, when that class is absent, starts it
 * through an implicit intent limited to this package. onCreate registers the receiver, while
 * onStartCommand only logs the command extra and returns START_STICKY so the system recreates the
 * service after killing it. Binding is not supported.
 */
package com.obnovia.lib.xxbiz.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class SyncDataService extends Service {
	class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK reaches only receivers registered in code, which is why onCreate
			// registers this one at runtime.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				ActivityManager am = (ActivityManager) getBaseContext()
						.getSystemService(ACTIVITY_SERVICE);

				// restart the IM service if it is no longer running
				boolean isWimServiceRunning = false;
				List<ActivityManager.RunningServiceInfo> serviceList = am
						.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo info : serviceList) {
					String className = info.service.getClassName();
					if ("com.obnovia.srv.messaging.WIMService".equals(className)) {
						isWimServiceRunning = true;
					} else {
						continue;
					}
				}

				if (!isWimServiceRunning) {
					context.startService(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.im").setPackage(getPackageName()));
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		TimeTickReceiver receiver = new TimeTickReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			int cmd = intent.getExtras().getInt("command");
			Log.d("SyncDataService", "start command:" + cmd);
		}

		return START_STICKY;
	}
}
