package com.obnovia.xunxin.biz.qqcg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.broadcast.StorePrefs;
import app.net.result.HttpRequestThread;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.WIMService;
import com.obnovia.xunxin.biz.qqcg.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppWait;

/** Test helper: drives the app's start screens as a user does (taps, typing) and follows the screens they open. */
final class StartFlow {

    private StartFlow() {
    }

    /**
     * A new app start: the singletons that cache the previous test's preferences, the file
     * provider's folders (each test has its own storage) and the double-tap guard's last tap (the
     * clock restarts with each test) are dropped, and the earlier start's background work ends with
     * its process.
     */
    static void freshProcess() {
        // the earlier start's queued store syncs (each full sync sleeps ~13 s) would hold up this start's syncs
        if (com.obnovia.lib.xxbiz.service.SyncManager.executor != null) {
            com.obnovia.lib.xxbiz.service.SyncManager.executor.shutdownNow();
            com.obnovia.lib.xxbiz.service.SyncManager.executor = null;
        }
        // a new process starts with an empty AsyncTask queue (earlier screens left their 7 s goods-tab loads on the
        // static serial executor, and each later start waited behind all of them); it stays serial, as on a device
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        setStatic(AppSettings.class, "instance", null);
        StorePrefs.instance = null;
        setStatic(MediaUtils.class, "lastTap", 0L);
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        ConfirmDialog.removeTag("AgreementDialog");   // a dialog left open by an earlier test would block this one
    }

    /**
     * Robolectric binds no service by itself: hands the app's bindService (XunXinBizApplication.loginIm)
     * the binder of a running IM service, as the system would.
     */
    static void runImService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WIMService.class);
        WIMService im = Robolectric.buildService(WIMService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WIMService.class), im.onBind(intent));
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's GPS fix (location permission granted), as the location stand-in reads it. */
    static void placeDeviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        org.robolectric.shadows.ShadowLocationManager lm = shadowOf((android.location.LocationManager)
                app.getSystemService(android.content.Context.LOCATION_SERVICE));
        lm.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
    }

    /** Runs the main looper (and its delayed tasks) for the given time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The launcher as the system starts it. */
    static SplashActivity startApp() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Waits (running the looper) until the activity starts another screen, and starts that one. */
    static Activity follow(Activity from) {
        return followed(from).get();
    }

    /** As follow, keeping the screen's controller (to recreate it, or to destroy it as the system does). */
    static ActivityController<? extends Activity> followed(Activity from) {
        Intent[] next = new Intent[1];
        AppWait.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen; toast: "
                    + ShadowToast.getTextOfLatestToast());
        }
        return start(next[0]);
    }

    /** Starts the screen an intent names (as the system does for startActivity) and runs it to resumed. */
    static Activity open(Intent intent) {
        return start(intent).get();
    }

    /**
     * Opens the screen an intent names and, once it has shown and its requests are answered, closes it as Back
     * does (finished, then destroyed): a screen left open keeps its receivers, and a later broadcast (the goods
     * sync's refreshDownShelf) could reach it unloaded; a reply after the close could find it collected (several
     * screens' reply handlers hold them through a weak reference).
     */
    static void openAndClose(Intent intent) {
        Set<Thread> earlier = requestsInFlight();
        ActivityController<? extends Activity> screen = start(intent);
        AppWait.until(() -> earlier.containsAll(requestsInFlight()));
        idle(0);
        screen.get().finish();
        screen.pause().stop().destroy();
        idle(0);
    }

    /** The app's requests not yet answered (each runs on its own HttpRequestThread). */
    private static Set<Thread> requestsInFlight() {
        Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
        running.removeIf(t -> !(t instanceof HttpRequestThread));
        return running;
    }

    /** Runs a screen on to destroyed (paused, stopped, destroyed), as the system does once it has finished. */
    static void destroy(Activity screen) {
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        idle(0);
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent).setup();
            idle(0);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** On the login screen: accepts the first-run agreement dialog if it comes, ticks the agreement box. */
    static void acceptAgreement(LoginActivity login) {
        idle(600);
        // the agreement's own dialog: a late reply of an earlier test may have shown another one after it
        Dialog d = shownDialog("同意");
        if (d != null) {
            clickText(d.getWindow().getDecorView(), "同意");
        }
        View box = login.findViewById(R.id.select_iv);
        if (!box.isSelected()) {
            login.findViewById(R.id.select_ll).performClick();
        }
    }

    /** The newest showing dialog that holds a view with this text, or null. */
    static Dialog shownDialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    /** Types the account and password and taps 登录. */
    static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the first view under root whose text is exactly text. */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no view with text " + text);
        }
        v.performClick();
    }

    static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
