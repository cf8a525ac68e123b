// Stand-in for the Tencent IM SDK (TIM, com.tencent.imsdk), which no registry serves: a small in-process
// replacement with only the members the app calls.
package com.tencent.imsdk;

/** Global offline-push switch of the logged-in account. */
public class TIMOfflinePushSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
