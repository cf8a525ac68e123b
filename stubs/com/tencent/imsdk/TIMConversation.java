// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

/** A conversation with one peer. */
public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    /** Sends through the in-process IM; fails with 6014 when no account is logged in. */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        TIMManager.getInstance().send(this, msg, cb);
    }
}
