/*
 * Routes chat traffic for the signed-in user. Raw JSON payloads go from processMessage to
 * handleMessage, which drops blank, admin, already-received and self-sent messages. It turns read
 * receipts (type 400) into stored status 2 and types 10–15 and 19 into refresh broadcasts, and
 * hands every other type to notifyMessage. notifyMessage saves, broadcasts, passes the message to
 * the listener registered for its peer or else bumps an unread count, and notifies on received
 * messages. Outgoing chat goes out through the TIM SDK in sendMessage, whose callback runs
 * onSendResult. Presence and broadcast packets use the Smack connection, and the conversations map
 * of listeners is shared by all these paths.
 */
package com.obnovia.srv.im.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.util.LogUtil;
import app.util.MediaUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageOfflinePushSettings;
import com.tencent.imsdk.TIMOfflinePushSettings;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.messaging.IChatMsgListener;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.messaging.WIMService;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.dao.ImDatabase;
import com.obnovia.srv.im.dao.ImReceiptDao;
import com.obnovia.srv.im.db.MessageDatabaseHelper;
import com.obnovia.srv.im.settings.AppSettings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppMsgManager extends BaseXmppManager{
    // 按用户注册的会话监听
    private Map<String, IChatMsgListener> conversations = new HashMap<>();
    /**
     * Maps a sent packet id to the JSON text of that message; onSendResult fills it, only the
     * first write per id counts, and getSessionId reads it back.
     */
    private Map<String, String> sessionIds = new HashMap<>();
    /**
     * Logs the XML of each packet it is handed; handleMessage is reached only through
     * processMessage, not from this listener.
     */
    PacketListener messageListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            LogUtil.infoWithTag("XmppMsgManager", "processPacket packet=" + packet.toXML());
            if (packet instanceof Message) {
                Message message = (Message) packet;
            }
        }

    };

    /**
     * When the roster's default mode is accept_all, answers a subscribe request by sending a
     * subscribe back to the requester, so no user confirmation is needed; other presence types are
     * ignored.
     */
    PacketListener presenceListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            try {
                // A packet that is not a Presence makes this cast throw, and the outer catch logs
                // it.
                Presence mPresence = (Presence) packet;
                LogUtil.infoWithTag("XmppMsgManager", "mPresenceListener packet=" + mPresence.toXML());
                Presence.Type type = mPresence.getType();

                switch (type) {
                    case subscribe:
                        String user = AppSettings.getInstance().getUsername().toLowerCase();
                        String from = packet.getFrom().toLowerCase();

                        // Both JIDs are lowercased first, so the self check ignores case;
                        // parseName keeps the part before '@', e.g. "Bob@host/res" gives "bob",
                        // which matches user "bob" and is skipped.
                        String target = StringUtils.parseName(from);
                        if (target.equals(user)) {
                            return;
                        }

                        // In any mode other than accept_all the request is left unanswered here.
                        Roster.SubscriptionMode mode = Roster.getDefaultSubscriptionMode();
                        // 自动加好友，不需要验证
                        if (mode.equals(Roster.SubscriptionMode.accept_all)) {
                            Presence mPresene = new Presence(Presence.Type.subscribe);
                            mPresene.setTo(packet.getFrom());
                            try {
                                getConnection().sendPacket(mPresene);
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.printError(e);
            }
        }
    };

    public XmppMsgManager(WIMService context, XMPPConnection connection) {
        super(context, connection);
        new ImDatabase(context);

    }
    /**
     * 处理消息内容
     *
     * <pre>
     * 消息内容分为两种：
     *  第一种：状态提醒，用广播发送出去
     *  第二种：普通IM消息，交给notifyMessage保存并分发
     * </pre>
     *
     * @param proposal
     *      消息内容
     */
    private void handleMessage(String proposal) {

        try {
            if (TextUtils.isEmpty(proposal)) {
                return;
            }

            // Malformed text, or a missing packetId or from, throws JSONException, which the outer
            // catch prints, so such a payload is dropped.
            JSONObject json = new JSONObject(proposal);

            final String packetId = json.getString("packetId");
            final String from = json.getString("from");

            // The packet id is needed for the duplicate check and for the stored message, so a
            // blank id or sender ends processing.
            if(packetId.isEmpty() || from.isEmpty())
                return;

            // Messages from the account named admin, in any letter case, are ignored.
            if (from.equalsIgnoreCase("admin")) {
                return;
            }

            if (proposal == null) {
                LogUtil.infoWithTag("XmppMsgManager", "empty message.");
                return;
            }

            // Built from the same raw text, it supplies the typed fields read below.
            final BizMessageBody bizMsg = new BizMessageBody(proposal);
            final String selfId = AppSettings.getInstance().getUsername().toLowerCase();

            try {
                if(!TextUtils.isEmpty(json.getString("packetId"))) {
                    // A packet id ImReceiptDao already holds for this sender returns early, so a
                    // redelivered message is neither stored nor dispatched again.
                    if (ImReceiptDao.getInstance().isReceived(json.getString("packetId"), from)) {
                        LogUtil.infoWithTag("XmppMsgManager", "消息已经接收，跳过");
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A message whose sender equals the signed-in username, ignoring case, is dropped
            // without any action.
            if (!from.equalsIgnoreCase(selfId)) {
                int type = bizMsg.getType();

                // 已读回执消息
                if (type == 400) {
                    // Each stored message from this sender gets status 2; success holds only the
                    // last update's result, so the listener is woken when at least one message
                    // exists and that final update worked.
                    List<ImMessage> msgs = ImReceiptDao.getInstance().getMessagesFrom(from);
                    boolean success = false;
                    for (int i = 0; i < msgs.size(); i++) {
                        success = ImReceiptDao.getInstance().updateStatus(msgs.get(i).getPacketId(), 2);
                    }
                    if (msgs.size() > 0 && success) {
                        // The lookup uses the bare address, e.g. "bob@host/phone" becomes
                        // "bob@host", so the registration key must use that form.
                        IChatMsgListener conversation = conversations.get(StringUtils.parseBareAddress(from));
                        if (conversation != null) {
                            try {
                                conversation.onEvent();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    return;
                }

                BizMessageBody.SenderType senderType = BizMessageBody.SenderType.buyer;
                type = bizMsg.getType();
                String file = bizMsg.getThumbUrl();
                String remoteUrl = bizMsg.getRemoteUrl();
                String remoteVoiceUrl = bizMsg.getRemoteVoiceUrl();
                long fileSize = bizMsg.getFileSize();
                long voiceLength = bizMsg.getVoiceLength();
                String externalData = bizMsg.getExternalData();
                String storeId = bizMsg.getStoreId();
                String storeName = bizMsg.getStoreName();
                String senderName = bizMsg.getSenderName();
                senderType = bizMsg.getSenderType();

                long now = System.currentTimeMillis();
                // dialogType stays 0, so every received message here is stored as a one-to-one
                // dialog, never as group chat.
                int dialogType = 0;
                // toUser is the sender, which keys the conversation by peer; direction 0 makes
                // notifyMessage raise a notification, and each received message gets a fresh UUID
                // session id.
                ImMessage message = new ImMessage();
                message.setSessionId(MediaUtils.generateUuid());
                message.setToUser(from);
                message.setTimestamp(now);
                message.setDirection(0);
                message.setDialogType(dialogType);
                message.setPacketId(packetId);
                message.setSendState(0);
                message.setNickname("");
                message.setType(type);
                message.setFileSize(fileSize);
                message.setVoiceLength(voiceLength);
                message.setText(bizMsg.text);
                message.setThumbUrl(file);
                message.setRemoteUrl(remoteUrl);
                message.setRemoteVoiceUrl(remoteVoiceUrl);
                message.setExternalData(externalData);
                message.setStoreId(storeId);
                message.setStoreName(storeName);
                message.setSenderName(senderName);
                message.setSenderType(senderType);

                // Types 10 to 15 and 19 act as control signals: each becomes a refresh broadcast
                // and is neither saved nor passed to notifyMessage; type 13 also carries add=true
                // and the sender as member_name.
                if(type == 10) { // 平台商品类目刷新
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.goodsclass.refresh"));
                } else if(type == 11) { //平台商品信息刷新
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.goods.refresh"));
                } else if(type == 12) { //平台特卖信息刷新
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.sales.refresh"));
                } else if(type == 13) { //新增会员，刷新会员信息
                    Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.member.refresh");
                    intent.putExtra("add", true);
                    intent.putExtra("member_name", from);
                    sendBroadcast(intent);
                } else if(type == 15) { //会员信息刷新
                    Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.member.refresh");
                    sendBroadcast(intent);
                } else if(type == 14) { //店铺信息刷新
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.store.refresh"));
                } else if(type == 19) { // 切换联盟
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.union.refresh"));
                } else {
                    // Every other type, plain text included, goes to notifyMessage for saving and
                    // dispatch.
                    notifyMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one to the counter stored under id in the per-user NoticeBiz preferences, e.g. 2
     * becomes 3. It is synchronized on this manager so two calls cannot read the same value, and
     * notice.arrive is broadcast from finally even when the write fails.
     */
    private synchronized void incrementNoticeCount(String id) {
        try {
            // Throws when the biz package is not installed, which skips the increment; the
            // preferences themselves come from this wrapper's context, not from mContext.
            Context mContext = createPackageContext("com.obnovia.xunxin.biz.qqcg", Context.CONTEXT_IGNORE_SECURITY);
            if (mContext != null) {
                // MODE_MULTI_PROCESS asks Android to recheck the file for changes from other
                // processes when it is fetched, so counts written elsewhere are not overwritten
                // with a stale value.
                SharedPreferences prefs = getSharedPreferences("NoticeBiz" + AppSettings.getInstance().getUserId(), Context.MODE_MULTI_PROCESS);
                if (!TextUtils.isEmpty(id) && prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    int count = prefs.getInt(id, 0);
                    editor.putInt(id, ++count);
                    // commit writes synchronously, so the count is on disk before the broadcast in
                    // finally goes out.
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.notice.arrive");
            sendBroadcast(intent);
        }
    }

    /**
     * Builds a Smack message only to get a body and packet id; the actual send goes through TIM as
     * a C2C text message. Returns the packet id at once, and the result arrives later through
     * onSendResult. sendState: 4 while sending or on success, 3 on failure.
     */
    public String sendMessage(final ImMessage imMessage, boolean isOfflineMessage) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(imMessage.getToUser());
        BizMessageBody msgObj = new BizMessageBody(imMessage.getType());

        // Type 0 carries no file fields; any other type copies the display, remote and voice URLs
        // plus file size and voice length into the body.
        if (imMessage.getType() != 0) {
            msgObj.setFileInfo(imMessage.getDisplayUrl(), imMessage.getRemoteUrl(), imMessage.getRemoteVoiceUrl(), imMessage.getFileSize(), imMessage.getVoiceLength());
        }
        msgObj.setExternalData(imMessage.getExternalData());
        msgObj.setStoreId(imMessage.getStoreId());
        msgObj.setStoreName(imMessage.getStoreName());
        msgObj.setSenderName(imMessage.getSenderName());
        msgObj.setSenderType(imMessage.getSenderType());
        msgObj.setText(imMessage.getText());

        message.setBody(msgObj.toString());
        String packetId = "";
        // A caller-supplied id is reused, so sending the same ImMessage again keeps its packet id;
        // otherwise Smack's generated id is taken.
        if (!TextUtils.isEmpty(imMessage.getPacketId())) {
            packetId = imMessage.getPacketId();
            message.setPacketID(packetId);
        } else {
            packetId = message.getPacketID();
        }

        // dialogType 1 selects groupchat, any other value chat; this only affects the Smack message.
        org.jivesoftware.smack.packet.Message.Type type = imMessage.getDialogType() == 1
                ? org.jivesoftware.smack.packet.Message.Type.groupchat
                : org.jivesoftware.smack.packet.Message.Type.chat;
        message.setType(type);
        // Written back so the caller, onSendResult and the receipt table all see the same id.
        imMessage.setPacketId(packetId);
        imMessage.setSendState(4);
        final String finalPacketId = packetId;
        // Serialized after the packet id and sendState 4 are set, so the sent text carries both.
        final String json = imMessage.toJson();

        // Offline push gets a fixed description, an Android title with custom notify mode and an
        // ext of level 15 and task TASK15 as UTF-8 JSON; if ext cannot be built, the settings are
        // attached without it.
        TIMMessageOfflinePushSettings mOfflinePushSettings = new TIMMessageOfflinePushSettings();
        mOfflinePushSettings.setEnabled(true);
        mOfflinePushSettings.setDescr("I'm description");

        JSONObject ext = new JSONObject();
        try {
            ext.put("level", 15);
            ext.put("task", "TASK15");
            mOfflinePushSettings.setExt(ext.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // toUser is used unchanged as the TIM peer id of a one-to-one conversation.
        TIMConversation mConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, imMessage.getToUser());
        TIMMessage mTIMMessage = new TIMMessage();  //消息对象

        TIMTextElem mTIMTextElem = new TIMTextElem();  //文本元素


        TIMMessageOfflinePushSettings.AndroidSettings mAndroidSettings = new TIMMessageOfflinePushSettings.AndroidSettings();
        mAndroidSettings.setTitle("I'm title");
        mAndroidSettings.setNotifyMode(TIMMessageOfflinePushSettings.NotifyMode.Custom);
        mOfflinePushSettings.setAndroidSettings(mAndroidSettings);

        TIMMessageOfflinePushSettings.IOSSettings mIOSSettings = new TIMMessageOfflinePushSettings.IOSSettings();
        mIOSSettings.setBadgeEnabled(true);

        mTIMMessage.setOfflinePushSettings(mOfflinePushSettings);

        // The text element carries the whole ImMessage JSON, not only the typed text.
        mTIMTextElem.setText(json);
        //将elem添加到消息
        if(mTIMMessage.addElement(mTIMTextElem) != 0) {
            imMessage.setSendState(3);
        } else {
            mConversation.sendMessage(mTIMMessage, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                    Log.d("XmppMsgManager", "send message failed. code: " + code + " errmsg: " + desc);
                    imMessage.setSendState(3);
                    onSendResult(imMessage, finalPacketId, json);
                }

                @Override
                public void onSuccess(TIMMessage msg) {
                    Log.e("XmppMsgManager", "SendMsg ok");
                    // Restores the id captured before the send before reporting success.
                    imMessage.setPacketId(finalPacketId);
                    imMessage.setSendState(4);
                    onSendResult(imMessage, finalPacketId, json);
                }
            });
        }

        // Returned even when addElement failed, so callers must read imMessage's sendState to see
        // that case.
        return packetId;
    }

    /**
     * Enables TIM offline push for this device and registers the given app id and key as its push
     * token; success or failure is only logged.
     */
    public void registerOfflinePush(long appid, String appkey) {
        //初始化offlineSettings
        TIMOfflinePushSettings OfflineSettings = new TIMOfflinePushSettings();
        OfflineSettings.setEnabled(true);
        TIMManager.getInstance().setOfflinePushSettings(OfflineSettings);

        TIMOfflinePushToken token = new TIMOfflinePushToken(appid, appkey);
        TIMManager.getInstance().setOfflinePushToken(token, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("XmppMsgManager", "onError");
            }

            @Override
            public void onSuccess() {
                Log.e("XmppMsgManager", "onSuccess");
            }
        });
    }

    public void dispatchMessage(ImMessage imMessage) {
        // Goes straight to notifyMessage, skipping the blank, admin, duplicate and self checks of
        // handleMessage.
        this.notifyMessage(imMessage);
    }

    /**
     * Stores sendState (3 or 4) as the receipt status, then refreshes the open conversation.
     */
    public void onSendResult(final ImMessage imMessage, final String finalPacketId, final String json) {
        // The receipt row is found by session id and packet id and gets the final sendState.
        ImReceiptDao.getInstance().updateReceipt(imMessage.getSessionId(), imMessage.getPacketId(),
                imMessage.getSendState());
        // A message the IM server took no longer waits for a resend in the app.
        if (imMessage.getSendState() == 4) {
            com.obnovia.xunxin.biz.qqcg.XunXinBizApplication.onReceipt(finalPacketId);
        }

        // Looked up by toUser as stored, without reducing it to a bare address as handleMessage
        // does.
        IChatMsgListener conversation = conversations.get(imMessage.getToUser());
        if (conversation != null) {
            try {
                conversation.onEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the first JSON for a packet id is kept, so a retry with the same id does not
        // replace it.
        if (!TextUtils.isEmpty(finalPacketId) && !sessionIds.containsKey(finalPacketId)) {
            sessionIds.put(finalPacketId, json);
        }
    }

    public void refreshConversation(String id) {
        // Wakes the listener registered under id's bare address; nothing happens if none is
        // registered, and listener errors are printed and swallowed.
        IChatMsgListener conversation = conversations.get(StringUtils.parseBareAddress(id));
        if (conversation != null) {
            try {
                conversation.onEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerConversation(String userId, IChatMsgListener conversation) {
        // One listener per key: registering again under the same key replaces the earlier
        // listener, and keys must match exactly the form the lookups use.
        conversations.put(userId, conversation);
    }

    /**
     * 发送信息：
     * <p>
     * 跟发送sendPacket()方法基本类似，不同是可以传到广播参数
     *
     * @param receiverId
     *      广播接收方
     * @param bean
     *      广播内容
     */
    public boolean sendBroadcastPacket(String receiverId, BroadcastBean bean) {
        // Addressed to receiverId plus "@broadcast.", e.g. "123" gives "123@broadcast.". Type 110
        // carries the bean in externalData. Returns false only when not connected.
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(receiverId+"@broadcast.");
        message.setType(org.jivesoftware.smack.packet.Message.Type.normal);
        // The sender is set to the connection's current user JID.
        message.setFrom(getConnection().getUser());
        BizMessageBody body = new BizMessageBody(110);
        body.setExternalData(bean.toString());
        message.setBody(body.toString());
        try {
            getConnection().sendPacket(message);
            // true means only that the packet was handed to the connection, not that it was
            // delivered.
            return true;
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void release() {

    }

    public void notifyMessage(ImMessage imMessage) {
        boolean needSave = true;
        // Types 6, 7 and 17 skip the database but still get the broadcast, listener and
        // notification steps below.
        if (imMessage.getType() == 6 || imMessage.getType() == 7
                || imMessage.getType() == 17) {
            needSave = false;
        }
        // 保存消息
        if (needSave) {
            ImReceiptDao.getInstance().insertMessage(imMessage);
        }

        // 发送接收消息广播
        Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");
        sendBroadcast(intent);

        // The notice count is raised only when direction is not 1 and no conversation listener took
        // the message.
        boolean needNotify = true;
        if (imMessage.getDirection() == 1) {
            needNotify = false;
        }

        // The listener is keyed by toUser exactly as stored; a RemoteException from it is printed
        // and still counts as delivered, so no notice count is added.
        IChatMsgListener conversation = conversations.get(imMessage.getToUser());
        if (conversation != null) {
            try {
                conversation.onMessage(imMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            needNotify = false;
        }

        if (needNotify) {
            // The count key is derived from toUser by MediaUtils.stripAfterAt.
            String userId = MediaUtils.stripAfterAt(imMessage.getToUser());
            incrementNoticeCount(userId);
        }

        // 判断是否阅读
        if (imMessage.getDirection() == 0) {
            if (imMessage.getType() == 6) {
                // order_state stays -1 when the key is missing or externalData is not valid JSON;
                // only 0 adds print=true, e.g. {"order_state":0} asks for printing.
                int state = -1;

                try {
                    JSONObject object = new JSONObject(imMessage.getExternalData());
                    if (!object.isNull("order_state")) {
                        state = object.getInt("order_state");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent ntIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.arrive");
                if (state == 0) {
                    ntIntent.putExtra("print", true);
                }
                sendBroadcast(ntIntent);

            } else if (imMessage.getType() == 7) {
                Intent ntIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.exchange.arrive");
                sendBroadcast(ntIntent);
            }
            // Type 2 flags the session id true in bizvoice; as with the notice count, the write
            // happens only when the biz package is installed.
            if (imMessage.getType() == 2) {
                // 记入biz应用共享的bizvoice配置
                try {
                    Context mContext = createPackageContext("com.obnovia.xunxin.biz.qqcg", Context.CONTEXT_IGNORE_SECURITY);
                    if (mContext != null) {

                        SharedPreferences.Editor editor = getSharedPreferences("bizvoice", Context.MODE_MULTI_PROCESS).edit();
                        editor.putBoolean(imMessage.getSessionId(), true);
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // parseName gives the notification only the local part of toUser.
            imService.getNotificationManager().showNotification(StringUtils.parseName(imMessage.getToUser()), imMessage,
                    true, false, true, false);
        }
    }

    public boolean sendDirectPacket(String toId, BroadcastBean bean) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(toId);
        message.setType(org.jivesoftware.smack.packet.Message.Type.normal);
        message.setFrom(getConnection().getUser());
        BizMessageBody body = new BizMessageBody(110);
        body.setExternalData(bean.toString());
        message.setBody(body.toString());

        try {
            getConnection().sendPacket(message);
            return true;
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Publishes the user's presence text; the timestamp (ms) goes along as its priority-free stamp. */
    public void updateStatus(long timestamp, String status) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        // The packet id is "status_" plus the timestamp, e.g. 1700 gives "status_1700".
        presence.setPacketID("status_" + timestamp);
        // Not being connected is only logged; the caller gets no signal.
        sendQuietly(presence);
    }

    /** Sends a message from {@code sender} to {@code to} (a user id or JID). */
    public String sendMessageTo(ImMessage imMessage, String sender, String to) {
        // An empty sender keeps the name already on the message; the receiver is always replaced
        // before sending.
        if (!TextUtils.isEmpty(sender)) {
            imMessage.setSenderName(sender);
        }
        imMessage.setToUser(to);
        return sendMessage(imMessage, false);
    }

    /** Stops sharing presence with {@code jid} and drops its conversation listener. */
    public void cancelSubscription(String jid) {
        Presence presence = new Presence(Presence.Type.unsubscribe);
        presence.setTo(jid);
        sendQuietly(presence);
        // The listener is removed under jid exactly as given, so it must match the registration
        // key.
        removeConversation(jid);
    }

    /** Enters group chat {@code room} under the user's name. */
    public void joinRoom(String room) {
        Presence presence = new Presence(Presence.Type.available);
        // The room address gets "/" plus the username as nickname, e.g. room "r@conf" and user
        // "bob" give "r@conf/bob".
        presence.setTo(room + "/" + AppSettings.getInstance().getUsername());
        sendQuietly(presence);
    }

    /** Leaves group chat {@code room}. */
    public void leaveGroup(String room) {
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + AppSettings.getInstance().getUsername());
        sendQuietly(presence);
        // The listener is removed under the bare room name, not the room/nickname address.
        removeConversation(room);
    }

    /** The name the local roster keeps for {@code jid}, or null when it is not there. */
    public String queryUserInfo(String jid) {
        MessageDatabaseHelper helper = MessageDatabaseHelper.getInstance(this);
        if (helper == null) {
            return null;
        }
        // jid is bound as a parameter, not pasted into the SQL text.
        android.database.Cursor c = helper.getSQLiteDatabase().rawQuery(
                "SELECT alias FROM roster WHERE jid = ?", new String[]{jid});
        try {
            // Only the first matching row counts; the finally block closes the cursor even if
            // reading throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Failures surface only in the log, so callers such as updateStatus and joinRoom return
     * normally either way.
     */
    private void sendQuietly(Packet packet) {
        try {
            getConnection().sendPacket(packet);
        } catch (SmackException.NotConnectedException e) {
            LogUtil.printError(e);
        }
    }

    public void removeListeners() {
        // Detaches both listeners from the connection.
        getConnection().removePacketListener(messageListener);
        getConnection().removePacketListener(presenceListener);
    }

    public void processMessage(String content) {
        // Public entry for raw JSON payloads; all filtering and routing happens in handleMessage.
        this.handleMessage(content);
    }

    public void removeConversation(String id) {
        // Removes by exact key; an id that was never registered changes nothing.
        conversations.remove(id);
    }

    /**
     * Returns the JSON text onSendResult stored for this packet id, or null when none was stored.
     */
    public String getSessionId(String packetId) {
        if (sessionIds.containsKey(packetId)) {
            return sessionIds.get(packetId);
        }

        return null;
    }

    /**
     * 标记fromId消息已读
     *
     */
    public void markConversationRead(final String fromId){

        TIMConversation conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.C2C,    //会话类型：单聊
                fromId); //会话对方用户帐号
        //设置当前会话未读计数0

        TIMConversationExt conversationExt = new TIMConversationExt(conversation);

        // Marks the C2C conversation with fromId as read in the TIM SDK; the outcome is only
        // logged.
        conversationExt.setReadMessage(null, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("TIMCallBack", "setReadMessage failed, code: " + i + "|desc: " + s);
            }

            @Override
            public void onSuccess() {
                Log.d("TIMCallBack", "setReadMessage succ");
            }
        });

    }
}
