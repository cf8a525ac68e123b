// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

/** One element (text, image, ...) of a message. */
public class TIMElem {
}
