package com.obnovia.srv.messaging;

import android.os.RemoteException;

import com.obnovia.srv.im.settings.AppSettings;

import org.jivesoftware.smack.util.StringUtils;

public class WIMServiceStub extends IWIMService.Stub {
	private WIMService service = null;

	public WIMServiceStub(WIMService service) {
		this.service = service;
	}

	@Override
	public void updateStatus(long timestamp, String status) {
		service.getSessionManager().updateStatus(timestamp, status);
	}

	@Override
	public void sendMessage(ImMessage msg) {
		service.getSessionManager().sendMessage(msg, false);
	}

	@Override
	public void sendMessageTo(ImMessage msg, String sender, String to) {
	    service.getSessionManager().sendMessageTo(msg, sender, to);
	}

	@Override
	public void registerListener(String msgType, CommCallbackListener l) {

	}

	@Override
	public void registerCallback(String activityName, IChatMsgListener l) {
		service.getSessionManager().registerConversation(activityName, l);
	}

    @Override
    public void sendMessageWithFlags(String msgType, ImMessage msg, boolean notifyU, boolean storeS, boolean clearM, boolean ignoreN) {
        service.getNotificationManager().showNotification(msgType, msg, notifyU, storeS, clearM, ignoreN);
    }

	@Override
	public void subscribe(String serviceName, String topic, CommCallbackListener l) {

	}

    @Override
    public void registerConnListener(String authorization, String userName, ILoginListener l) {
        service.login2(authorization, userName, l);
    }

    @Override
    public void registerHandler(String serviceName, String msgType, RosterCRUDListener l) {
    }

	@Override
	public void sendBytes(byte[] bytes, CommCallbackListener l) {

	}

	@Override
    public boolean sendBroadcast(String limitedCIds, BroadcastBean bean) throws RemoteException {
 	   return service.getSessionManager().sendBroadcastPacket(limitedCIds, bean);
    }

	@Override
	public void unregisterListener(String serviceName, CommCallbackListener l) {

	}


    @Override
    public boolean sendBroadcastOnce(String cKey, BroadcastBean bean) throws RemoteException {
        return service.getSessionManager().sendDirectPacket(cKey, bean);
    }

	@Override
	public String formatMessage(ImMessage message) {
		return message.toJson();
	}

    @Override
    public boolean isConnected() {
        return service.getImManager().isConnected();
    }

	@Override
	public String getSessionId() {
		return StringUtils.parseBareAddress(service.getImManager().getConnection().getUser());
	}

	@Override
	public void cancelSubscription(String sessId) throws RemoteException {
		service.getSessionManager().cancelSubscription(sessId);
	}

	@Override
	public void leaveGroup(String room) throws RemoteException {
		service.getSessionManager().leaveGroup(room);
	}

	@Override
	public String queryUserInfo(String userJid) throws RemoteException {
		return service.getSessionManager().queryUserInfo(userJid);
	}

	@Override
	public void markRead(String remoteJid) {
	
	}

	@Override
	public void connect(String msgType) {
		service.getSessionManager().markConversationRead(msgType);
	}

	@Override
	public void joinRoom(String msgType) {
		service.getSessionManager().joinRoom(msgType);
	}

    @Override
    public void logout() throws RemoteException {
        AppSettings.getInstance().reloadPrefs();
        service.shutdown();
    }

    
}
