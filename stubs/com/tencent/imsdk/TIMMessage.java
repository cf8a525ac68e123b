// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/** A message: its elements, sender and time. */
public class TIMMessage {
    private final List<TIMElem> elems = new ArrayList<>();
    private TIMMessageOfflinePushSettings offlinePushSettings;
    private String sender = "";

    /** Adds an element; 0 on success, 1 for a null element. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public void setOfflinePushSettings(TIMMessageOfflinePushSettings settings) {
        this.offlinePushSettings = settings;
    }

    /** The identifier of the account that sent the message. */
    public String getSender() {
        return sender;
    }

    void setSender(String sender) {
        this.sender = sender;
    }
}
