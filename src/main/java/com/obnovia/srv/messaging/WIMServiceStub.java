/*
 * Server side of IWIMService. It forwards each call to the WIMService given at construction:
 * mostly to its session manager, and also to its notification manager and IM manager. Binder
 * callers therefore reach messaging, rosters, group rooms, login and logout only through that
 * service's managers, and the stub keeps no state of its own besides the service reference.
 */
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
		// Passes false as the second flag. sendMessageTo instead hands an explicit sender and
		// recipient to the session manager.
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
	public void registerCallback(String userId, IChatMsgListener l) {
		service.getSessionManager().registerConversation(userId, l);
	}

    @Override
    public void sendMessageWithFlags(String userId, ImMessage msg, boolean playSound, boolean vibrate, boolean notifyScreenOff, boolean forceShowIcon) {
        // Only shows a notification for userId with the given sound, vibration, screen-off and
        // icon flags. Nothing is sent through the session manager here.
        service.getNotificationManager().showNotification(userId, msg, playSound, vibrate, notifyScreenOff, forceShowIcon);
    }

	@Override
	public void subscribe(String serviceName, String topic, CommCallbackListener l) {

	}

    @Override
    public void registerConnListener(String username, String userSig, ILoginListener l) {
        // Starts a login with these credentials, and the listener is handed to login2 along with
        // them.
        service.login2(username, userSig, l);
    }

    @Override
    public void registerHandler(String serviceName, String msgType, RosterCRUDListener l) {
    }

	@Override
	public void sendBytes(byte[] bytes, CommCallbackListener l) {

	}

	@Override
    public boolean sendBroadcast(String receiverId, BroadcastBean bean) throws RemoteException {
 	   return service.getSessionManager().sendBroadcastPacket(receiverId, bean);
    }

	@Override
	public void unregisterListener(String serviceName, CommCallbackListener l) {

	}


    @Override
    public boolean sendBroadcastOnce(String toId, BroadcastBean bean) throws RemoteException {
        // Returns the session manager's result for a direct packet, whereas sendBroadcast uses
        // sendBroadcastPacket.
        return service.getSessionManager().sendDirectPacket(toId, bean);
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
		// parseBareAddress drops the resource, so "user@host/res" becomes "user@host".
		return StringUtils.parseBareAddress(service.getImManager().getConnection().getUser());
	}

	@Override
	public void cancelSubscription(String jid) throws RemoteException {
		service.getSessionManager().cancelSubscription(jid);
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
	public void connect(String fromId) {
		service.getSessionManager().markConversationRead(fromId);
	}

	@Override
	public void joinRoom(String room) {
		service.getSessionManager().joinRoom(room);
	}

    @Override
    public void logout() throws RemoteException {
        // Preferences are reloaded before the service is shut down.
        AppSettings.getInstance().reloadPrefs();
        service.shutdown();
    }

    
}
