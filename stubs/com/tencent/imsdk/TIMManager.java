// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM entry point. Login takes any non-empty identifier (no signature check: there is no IM
 * server); messages sent are kept in {@link #getSentMessages()} as the "network", and
 * {@link #deliver(String, TIMMessage)} hands a message from another account to the listeners.
 * Callbacks run on the main looper, as the SDK does.
 */
public class TIMManager {
    /** Error codes of the SDK used here. */
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_PARAMETERS = 6017;

    private static final TIMManager instance = new TIMManager();

    private String loginUser = "";
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<TIMMessage> sent = Collections.synchronizedList(new ArrayList<TIMMessage>());
    private TIMOfflinePushSettings offlinePushSettings = new TIMOfflinePushSettings();
    private TIMOfflinePushToken offlinePushToken;

    public static TIMManager getInstance() {
        return instance;
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    /** The identifier logged in, or "" when none. */
    public synchronized String getLoginUser() {
        return loginUser;
    }

    public void login(final String identifier, String userSig, final TIMCallBack cb) {
        if (identifier == null || identifier.isEmpty()) {
            post(() -> { if (cb != null) cb.onError(ERR_INVALID_PARAMETERS, "identifier is empty"); });
            return;
        }
        synchronized (this) {
            loginUser = identifier;
        }
        post(() -> { if (cb != null) cb.onSuccess(); });
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        this.offlinePushSettings = settings;
    }

    /** Registers a vendor push token for offline push; kept until replaced. */
    public void setOfflinePushToken(TIMOfflinePushToken token, final TIMCallBack cb) {
        if (token == null || token.getToken() == null || token.getToken().isEmpty()) {
            post(() -> { if (cb != null) cb.onError(ERR_INVALID_PARAMETERS, "token is empty"); });
            return;
        }
        synchronized (this) {
            offlinePushToken = token;
        }
        post(() -> { if (cb != null) cb.onSuccess(); });
    }

    /** The push token last registered, or null. */
    public synchronized TIMOfflinePushToken getOfflinePushToken() {
        return offlinePushToken;
    }

    /** Every message sent since start (the stand-in's network). */
    public List<TIMMessage> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Hands a message from account {@code sender} to the message listeners. */
    public void deliver(String sender, final TIMMessage msg) {
        msg.setSender(sender);
        post(() -> {
            List<TIMMessage> list = new ArrayList<>();
            list.add(msg);
            for (TIMMessageListener l : listeners) {
                if (l.onNewMessages(list)) {
                    break;
                }
            }
        });
    }

    void send(TIMConversation conversation, final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        final String from = getLoginUser();
        if (from.isEmpty()) {
            post(() -> { if (cb != null) cb.onError(ERR_NOT_LOGGED_IN, "not logged in"); });
            return;
        }
        if (msg.getElementCount() == 0) {
            post(() -> { if (cb != null) cb.onError(ERR_INVALID_PARAMETERS, "message has no element"); });
            return;
        }
        msg.setSender(from);
        sent.add(msg);
        post(() -> { if (cb != null) cb.onSuccess(msg); });
    }

    /** Backs TIMConversationExt.setReadMessage (another package in the SDK). */
    public void markRead(TIMConversation conversation, final TIMCallBack cb) {
        final boolean loggedIn = !getLoginUser().isEmpty();
        post(() -> {
            if (cb == null) return;
            if (loggedIn) cb.onSuccess(); else cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
        });
    }
}
