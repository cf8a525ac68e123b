package com.obnovia.srv.im.manager;

import android.text.TextUtils;

import app.util.LogUtil;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.ILoginListener;
import com.obnovia.srv.messaging.WIMService;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The IM service's connection. Chat travels over the Tencent IM SDK (TIM): {@link #connect()}
 * logs the saved account in with its IM signature (AppSettings username / sig), and every text
 * message that TIM delivers goes to XmppMsgManager.processMessage. The Smack-side code of the app
 * (broadcast packets, presence) talks to {@link #getConnection()}, an XMPPConnection whose
 * packets are carried as TIM C2C text messages to the local part of their address.
 */
public class IMConnectionManager {
    private static final String DOMAIN = "im.xunxin";

    private final WIMService service;
    private final TimConnection connection;
    private boolean listening = false;

    public IMConnectionManager(WIMService service) {
        this.service = service;
        this.connection = new TimConnection();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * True while the saved account is the one logged in to IM and its messages are taken (a login
     * made elsewhere, e.g. XunXinBizApplication.loginIm, still needs connect() to add the listener).
     */
    public boolean isConnected() {
        String user = AppSettings.getInstance().getUsername();
        return listening && !TextUtils.isEmpty(user) && user.equals(TIMManager.getInstance().getLoginUser());
    }

    /**
     * Starts logging the saved account in; the result arrives later (the reconnect loop checks
     * {@link #isConnected()}). False when there is no account to log in with.
     */
    public boolean connect() {
        AppSettings settings = AppSettings.getInstance();
        settings.reloadPrefs();
        String user = settings.getUsername();
        if (TextUtils.isEmpty(user)) {
            return false;
        }
        if (!listening) {
            TIMManager.getInstance().addMessageListener(messageListener);
            listening = true;
        }
        service.login2(user, settings.getSig(), new ILoginListener.Stub() {
            @Override
            public void onError(int code) {
                LogUtil.infoWithTag("IMConnectionManager", "IM login failed: " + code);
            }

            @Override
            public void onSuccess() {
                LogUtil.infoWithTag("IMConnectionManager", "IM login ok");
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        });
        return true;
    }

    /** Stops taking IM messages (the service is going away). */
    public void release() {
        TIMManager.getInstance().removeMessageListener(messageListener);
        listening = false;
    }

    private final TIMMessageListener messageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> msgs) {
            XmppMsgManager manager = service.getSessionManager();
            if (manager == null) {
                return false;
            }
            for (TIMMessage msg : msgs) {
                for (int i = 0; i < msg.getElementCount(); i++) {
                    TIMElem elem = msg.getElement(i);
                    if (elem instanceof TIMTextElem) {
                        manager.processMessage(((TIMTextElem) elem).getText());
                    }
                }
            }
            return false;
        }
    };

    /** XMPP connection over TIM: the account is the TIM login, packets go out as TIM texts. */
    private static class TimConnection extends XMPPConnection {
        TimConnection() {
            super(new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN));
        }

        @Override
        public String getUser() {
            String user = TIMManager.getInstance().getLoginUser();
            return TextUtils.isEmpty(user) ? null : user + "@" + DOMAIN + "/android";
        }

        @Override
        public String getConnectionID() {
            return getUser();
        }

        @Override
        public boolean isConnected() {
            return !TextUtils.isEmpty(TIMManager.getInstance().getLoginUser());
        }

        @Override
        public boolean isAuthenticated() {
            return isConnected();
        }

        @Override
        public boolean isAnonymous() {
            return false;
        }

        @Override
        public boolean isSecureConnection() {
            return false;
        }

        @Override
        public boolean isUsingCompression() {
            return false;
        }

        /**
         * A chat message goes out as the JSON of its body with the packet id and sender added (the
         * shape XmppMsgManager.processMessage reads); other packets as their XML.
         */
        @Override
        protected void sendPacketInternal(Packet packet) throws SmackException.NotConnectedException {
            if (!isConnected()) {
                throw new SmackException.NotConnectedException();
            }
            String text = packet.toXML().toString();
            if (packet instanceof Message && ((Message) packet).getBody() != null) {
                try {
                    JSONObject json = new JSONObject(((Message) packet).getBody());
                    json.put("packetId", packet.getPacketID());
                    json.put("from", TIMManager.getInstance().getLoginUser());
                    json.put("to", StringUtils.parseName(packet.getTo()));
                    text = json.toString();
                } catch (JSONException e) {
                    text = ((Message) packet).getBody();
                }
            }
            TIMTextElem elem = new TIMTextElem();
            elem.setText(text);
            TIMMessage msg = new TIMMessage();
            msg.addElement(elem);
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, StringUtils.parseName(packet.getTo()))
                    .sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
                        @Override
                        public void onError(int code, String desc) {
                            LogUtil.infoWithTag("IMConnectionManager", "packet not sent: " + code + " " + desc);
                        }

                        @Override
                        public void onSuccess(TIMMessage timMessage) {
                        }
                    });
        }

        /** No socket of its own: TIM carries the packets, and login is the connection. */
        @Override
        protected void connectInternal() {
        }

        @Override
        public void login(String username, String password, String resource) {
            TIMManager.getInstance().login(username, password, null);
        }

        @Override
        public void loginAnonymously() {
            throw new UnsupportedOperationException("IM accounts log in with their user signature");
        }

        /** Nothing to close: the TIM login stays with the app. */
        @Override
        protected void shutdown() {
        }
    }
}
