/*
 * Sends a broadcast for any action string through a context saved once with setContext.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * 通过保存的context发送广播，需要初始化值
 */
public class ContextBroadcaster {
    private static ContextBroadcaster instance;
    /**
     * Static, so every instance shares the context, not only the one that getInstance returns.
     */
    private static Context context;

    public static ContextBroadcaster getInstance() {
        if (instance == null) {
            instance = new ContextBroadcaster();
        }
        return instance;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }


    public void sendAction(String action) {
        // Until setContext is called, or after null is set, sendAction does nothing instead of
        // failing.
        if (context != null) {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        }
    }
}
