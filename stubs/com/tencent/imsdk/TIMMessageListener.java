// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

import java.util.List;

/** Receives new messages for the logged-in account. */
public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
