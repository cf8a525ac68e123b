/*
 * Android background service that hosts the IM connection. onCreate builds the connection manager
 * first, because the session manager is given its connection. It then builds the notification
 * manager and the binder handed to clients, starts a reconnect loop one second later and registers
 * a TIME_TICK receiver. onDestroy undoes these steps in reverse order and then asks for the
 * service to be started again. login2 logs in through TIMManager and reports the result to an
 * ILoginListener.
 */
package com.obnovia.srv.messaging;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.obnovia.srv.im.db.MessageDatabaseHelper;
import com.obnovia.srv.im.manager.IMConnectionManager;
import com.obnovia.srv.im.manager.IMNotificationManager;
import com.obnovia.srv.im.manager.XmppMsgManager;

import app.util.LogUtil;

/**
 * IM后台服务
 */
public class WIMService extends Service {
    /**
     * Delays used by reconnectTask. Each is multiplied by 1000 to give milliseconds for
     * postDelayed.
     */
    private static int reconnectInterval = 30; // seconds
    private static int retryInterval = 1; // seconds
    private static int idleInterval = 5; // seconds
    
	private WIMServiceStub binder = null;
	private IMConnectionManager imManager;
	private XmppMsgManager sessionManager;
	private IMNotificationManager notificationManager;
	
	private SyncReceiver syncReceiver;
	
	public IMConnectionManager getImManager() {
		return imManager;
	}
	
	public void login2(String username, String userSig, final ILoginListener listener) {
		String loginUser = TIMManager.getInstance().getLoginUser();
		// A repeat login as the current user returns without calling the listener at all.
		if (!TextUtils.isEmpty(loginUser) && loginUser.equals(username))
			return;
		
		TIMManager.getInstance().login(username, userSig, new TIMCallBack() {
			@Override
			public void onError(int code, String errmsg) {
				Log.d("WIMService", "login failed. code: " + code + " errmsg: " + errmsg);
				// Listener failures, including a RemoteException from a dead client, are only
				// printed, so the SDK callback still completes.
				try {
					listener.onError(code);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess() {
				Log.d("WIMService", "login succ");
				try {
					listener.onSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				sessionManager.release();
			}
		});
	}

	public IMNotificationManager getNotificationManager() {
		return notificationManager;
	}

	public XmppMsgManager getSessionManager() {
		return sessionManager;
	}
	
	public void shutdown()  {
		LogUtil.infoWithTag("WIMService", "shutdown");
		MessageDatabaseHelper.closeDatabase();
	}

	public void unregisterListeners() {
		LogUtil.infoWithTag("WIMService", "unRegisterListener()");
		try {
			imManager.release();
			sessionManager.removeListeners();
			notificationManager.release();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.infoWithTag("WIMService", "onCreate WIMService");
		
		imManager = new IMConnectionManager(this);
		sessionManager = new XmppMsgManager(this, imManager.getConnection());
		notificationManager = new IMNotificationManager(this);
		
		binder = new WIMServiceStub(this);
		
		// The first check runs 1000 ms after creation, and reconnectTask then reschedules itself.
		handler.postDelayed(reconnectTask, 1000);
		
		IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
		syncReceiver = new SyncReceiver();

		// TIME_TICK arrives once a minute and is delivered only to receivers registered in code.
		// onDestroy must unregister this same instance.
		registerReceiver(syncReceiver, filter);
	}
	
	class SyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
				ActivityManager service = (ActivityManager) getBaseContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				List<RunningServiceInfo> services = service.getRunningServices(Integer.MAX_VALUE);
		        boolean isServiceExist = false;
		        for (RunningServiceInfo serviceInfo : services) {
		            if ("com.obnovia.lib.xxbiz.service.SyncDataService".equals(serviceInfo.service.getClassName()))
		            	isServiceExist = true;
		        }
		        // When no service with that class name is running, the sync action is started
		        // inside this package, and any failure is ignored.
		        if (!isServiceExist) {
		        	try {
		        		context.startService(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.synchdata").setPackage(getPackageName()));
		        		LogUtil.errorMessage("Run SyncDataService...");
		        	}
		        	catch (Exception e) {
		        	}
		        }
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stopping the loop before releasing the managers keeps reconnectTask from running against
		// released objects.
		handler.removeCallbacks(reconnectTask);
		unregisterListeners();
		unregisterReceiver(syncReceiver);
		shutdown();
		
		// Requests a fresh start through the IM action after teardown.
		startService(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.im").setPackage(getPackageName()));
	}

	/**
	 * Bound to the looper of the thread that constructs the service, which is the main thread, so
	 * reconnectTask runs there.
	 */
	private Handler handler = new Handler();
	private Runnable reconnectTask = new Runnable() {

		@Override
		public void run() {
			try {
				// Schedule: if already connected, the next check is in 5 s; if connect succeeds,
				// 30 s; if connect fails, a 1 s retry; on any exception or error, 30 s. Example: a
				// failing connect is retried after 1000 ms.
				if (!imManager.isConnected()) {
					if (imManager.connect()) {
						LogUtil.info("connect...");
						handler.postDelayed(this, reconnectInterval * 1000);
					}
					else
						handler.postDelayed(this, retryInterval * 1000);
				}
				else
					handler.postDelayed(this, idleInterval * 1000);
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
			handler.postDelayed(this, reconnectInterval * 1000);
		}
		
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}
	
}
