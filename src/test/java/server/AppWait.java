package server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.net.result.HttpResult;

import java.util.function.BooleanSupplier;

/** Test helper: waits for the app's background requests while running the main looper. */
public final class AppWait {

    private AppWait() {
    }

    /** Runs the main looper until cond holds (true) or 10 s pass (false). */
    public static boolean until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** A main-thread Handler to give an app client; keeps the HttpResult its reply message carries. */
    public static class Results extends Handler {
        private volatile HttpResult last;

        public Results() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            last = (HttpResult) msg.getData().getSerializable("result");
        }

        /** The next reply (waits up to 10 s; null if none came). */
        public HttpResult await() {
            until(() -> last != null);
            HttpResult r = last;
            last = null;
            return r;
        }
    }
}
