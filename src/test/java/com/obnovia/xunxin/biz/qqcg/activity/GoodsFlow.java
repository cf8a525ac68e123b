package com.obnovia.xunxin.biz.qqcg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;
import app.model2.Goods2;
import app.store.db.DbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.AppWait;

/** Test helper for the goods jobs: logs in as the seeded shop owner and drives the goods screens. */
final class GoodsFlow {

    private GoodsFlow() {
    }

    /** A new app start with an empty local database of the seeded store (id 1) (the goods, promotions and classes come from the server). */
    static void freshStart() {
        StartFlow.freshProcess();
        StartFlow.runImService();
        // A new process: the sync clients of the previous app start are not carried over (freshProcess ends its sync queue).
        com.obnovia.lib.xxbiz.service.NoticeFacade.goodsClassClient = null;
        com.obnovia.lib.xxbiz.service.NoticeFacade.goodsClient = null;
        com.obnovia.lib.xxbiz.service.NoticeFacade.areaClient = null;
        SQLiteDatabase db = DbManager.getInstance().getDatabase(1, true);
        for (String t : new String[] {"xxgoods", "sales", "xxclass", "goods_house"}) {
            db.execSQL("delete from " + t);
        }
        db.execSQL("update xxversion set goods='0', sales='0', goodsexp='0', goodshouse='0'");
    }

    /** Splash → login (shop1 / 123456) → the main screen, which opens on the goods tab. */
    static MainActivity login() {
        LoginActivity login = (LoginActivity) StartFlow.follow(StartFlow.startApp());
        StartFlow.acceptAgreement(login);
        StartFlow.typeAndLogin(login, "shop1", "123456");
        return (MainActivity) StartFlow.follow(login);
    }

    /** Runs the main looper until cond holds, up to ms (the app's sync runs on its own threads). */
    static boolean until(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (AppWait.until(() -> cond.getAsBoolean())) return true;
        }
        return cond.getAsBoolean();
    }

    /** The names of the goods a list shows (its adapter's rows), from the visible list under root. */
    static List<String> shownGoods(View root) {
        List<String> names = new ArrayList<>();
        AdapterView<?> list = visibleList(root);
        if (list == null || list.getAdapter() == null) return names;
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Goods2) names.add(((Goods2) o).goodsName);
        }
        return names;
    }

    /** The first shown, non-empty goods list under root. */
    static AdapterView<?> visibleList(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null
                && ((AdapterView<?>) root).getAdapter().getCount() > 0
                && ((AdapterView<?>) root).getAdapter().getItem(0) instanceof Goods2) {
            return (AdapterView<?>) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> l = visibleList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Taps row position of a list as the user does (the list's item click). */
    static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the text as the user does: the click goes to the view (or nearest parent) that handles clicks. */
    static void tap(View root, String text) {
        View v = StartFlow.findText(root, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Taps the title bar's 完成 of the goods editor. */
    static void done(Activity a) {
        View v = StartFlow.findText(a.getWindow().getDecorView(), " 完成   ");
        if (v == null) throw new AssertionError("no 完成 button");
        v.performClick();
    }

    /** Taps the row of the shown list that holds the named goods and follows the screen it opens. */
    static Activity openRow(Activity host, View root, String name) {
        AdapterView<?> list = visibleList(root);
        tapRow(list, shownGoods(root).indexOf(name));
        return StartFlow.follow(host);
    }

    /** A button of the named goods' row (the row as the list's adapter builds it). */
    static View rowButton(View root, String name, int id) {
        AdapterView<?> list = visibleList(root);
        View row = list.getAdapter().getView(shownGoods(root).indexOf(name), null, (ViewGroup) list);
        return row.findViewById(id);
    }

    /** The server's record of the goods with this name, or null. */
    static org.json.JSONObject serverGoods(server.StubServer server, String name) {
        for (org.json.JSONObject g : server.store().rows("goods_class.syncgoods")) {
            if (g.optString("goods_name").equals(name)) return g;
        }
        return null;
    }

    /** The goods tab's title-bar "more" menu: opens it and taps the item. */
    static void menu(Activity main, String item) {
        View more;
        try {
            java.lang.reflect.Field f = com.obnovia.xunxin.biz.qqcg.view.TitleBar.class.getDeclaredField("rightButton");
            f.setAccessible(true);
            more = (View) f.get(MainFrame.getInstance().getTitleBar());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        more.performClick();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView(), item);
    }

    /** The view with this id in the same row (nearest parent holding it) as v. */
    static View rowOf(View v, int id) {
        View p = v;
        while (p.getParent() instanceof View) {
            p = (View) p.getParent();
            View found = p.findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no row view " + id);
    }

    /** The first shown text field with this id that is still empty (a row just added). */
    static TextView emptyField(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().length() == 0) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = emptyField(g.getChildAt(i), id);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits for the login's sync to list the store's two on-sale goods under its category tree. */
    static void awaitSynced(server.StubServer server, View onSale) {
        if (!until(20000, () -> shownGoods(onSale).size() == 2 && StartFlow.findText(onSale, "零食") != null
                && app.db.dao.ClassDao.getInstance().getAllClasses().size() >= 2)) {
            throw new AssertionError("goods not listed: " + shownGoods(onSale) + " syncs "
                    + server.store().requests("goods_class", "syncgoods") + " local "
                    + app.db.dao.GoodsDao.getInstance().getOnSaleGoods().size());
        }
        settle(1500);
    }

    /** Logs in, waits for the goods sync, and opens a new goods from the on-sale list's add button. */
    static GoodsAddActivity newGoods(server.StubServer server) {
        MainActivity main = login();
        View onSale = MainFrame.getInstance().getChildFragmentManager().getFragments().get(0).getView();
        awaitSynced(server, onSale);
        onSale.findViewById(R.id.goods_add).performClick();
        return (GoodsAddActivity) StartFlow.follow(main);
    }

    /** Taps 期初库存 of a goods with one spec and starts the stock-per-depot screen it opens. */
    static Activity openingStock(GoodsAddActivity add) {
        add.findViewById(R.id.qichukucun_rl).performClick();
        Intent[] next = new Intent[1];
        org.junit.Assert.assertTrue(until(10000, () -> (next[0] = shadowOf(add).getNextStartedActivity()) != null));
        return Robolectric.buildActivity(GoodsQiChuActivity.class, next[0]).setup().get();
    }

    /** Lets the app's worker threads and the main looper run for ms of real time. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Taps the view with this id in the named goods' row (the row as the list's adapter builds it). */
    static void tapRowItem(View root, String name, int id) {
        rowButton(root, name, id).performClick();
    }

    /** The server's promotion of the goods with this id, or null. */
    static org.json.JSONObject serverSale(server.StubServer server, long goodsId) {
        for (org.json.JSONObject g : server.store().rows("sales.syncdata")) {
            if (g.optLong("gid") == goodsId) return g;
        }
        return null;
    }

    /** The workspace's 扫一扫: opens the capture screen the main screen starts (camera permission granted). */
    static com.obnovia.xunxin.capture.camera.CaptureActivity scan(Activity main) {
        // a silent ringer: the scan screen vibrates instead of playing its beep
        ((android.media.AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        main.findViewById(R.id.workspace_saosao_ll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(com.obnovia.xunxin.capture.camera.CaptureActivity.class, intent).setup().get();
    }

    /** The title a screen's title bar shows. */
    static String title(Activity a) {
        View v = StartFlow.findText(a.getWindow().getDecorView(), "添加商品");
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** A Bluetooth label printer connected in the label slot (9); returns what it receives. */
    static java.io.InputStream connectLabelPrinter() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        java.io.InputStream sink = shadowOf(socket).getOutputStreamSink();
        com.obnovia.xunxin.biz.qqcg.printer.support.Printer printer = new com.obnovia.xunxin.biz.qqcg.printer.support.Printer.PrinterBuilder()
                .setId(9).setConnectionType(com.obnovia.xunxin.biz.qqcg.printer.support.Printer.ConnectionType.BLUETOOTH)
                .setBluetoothAddress("00:11:22:33:44:77").build();
        printer.openPort();
        return sink;
    }

    /** What the printer received (GB18030 text) once end has come count times, or after 5 s. */
    static String read(java.io.InputStream sink, int count, String end) throws Exception {
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[512];
        String text = "";
        for (int i = 0; i < 50 && text.split(java.util.regex.Pattern.quote(end), -1).length <= count; i++) {
            int n = sink.available() > 0 ? sink.read(buf) : 0;
            if (n > 0) received.write(buf, 0, n);
            else Thread.sleep(100);
            text = new String(received.toByteArray(), "GB18030");
        }
        return text;
    }

    /** Taps the workspace grid's item with this name. */
    static void workspaceItem(Activity main, String name) {
        View root = ((MainActivity) main).getSupportFragmentManager().getFragments().get(4).getView();
        AdapterView<?> grid = visibleAny(root);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (StartFlow.findText(item, name) != null) {
                grid.performItemClick(item, i, grid.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no workspace item " + name);
    }

    /** The first shown, non-empty list or grid under root. */
    static AdapterView<?> visibleAny(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null
                && ((AdapterView<?>) root).getAdapter().getCount() > 0) {
            return (AdapterView<?>) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> l = visibleAny(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The photo picker the screen opened returns one photo (a small PNG on the device). */
    static void returnPhoto(Activity a) throws Exception {
        returnPhotos(a, 1);
    }

    /** The photo picker the screen opened returns count photos (small PNGs on the device). */
    static void returnPhotos(Activity a, int count) throws Exception {
        // the picker opens once the permission check (on a worker thread) has passed
        Intent picker = null;
        long end = System.currentTimeMillis() + 5000;
        while (picker == null && System.currentTimeMillis() < end) {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next == null) {
                settle(50);
            } else if (next.getComponent() != null
                    && next.getComponent().getClassName().endsWith("MultiBucketChooserActivity")) {
                picker = next;
            }
        }
        if (picker == null) throw new AssertionError("no photo picker opened");
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        for (int n = 0; n < count; n++) {
            java.io.File photo = new java.io.File(a.getCacheDir(), "photo" + System.nanoTime() + ".png");
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
            bmp.eraseColor(android.graphics.Color.rgb(200, 60 + 40 * n, 60));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(photo.getPath());
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /** The content of the popup window shown last. */
    static View latestPopup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The values of field in the server table's records. */
    static java.util.Set<String> serverNames(server.StubServer server, String table, String field) {
        java.util.Set<String> out = new java.util.HashSet<>();
        for (org.json.JSONObject row : server.store().rows(table)) out.add(row.optString(field));
        return out;
    }

    /** Taps the back arrow of the screen's title bar. */
    static void back(Activity a) {
        com.obnovia.xunxin.biz.qqcg.view.TitleBar bar = titleBar(a.getWindow().getDecorView());
        try {
            java.lang.reflect.Field f = com.obnovia.xunxin.biz.qqcg.view.TitleBar.class.getDeclaredField("leftButton");
            f.setAccessible(true);
            ((View) f.get(bar)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static com.obnovia.xunxin.biz.qqcg.view.TitleBar titleBar(View v) {
        if (v instanceof com.obnovia.xunxin.biz.qqcg.view.TitleBar) return (com.obnovia.xunxin.biz.qqcg.view.TitleBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                com.obnovia.xunxin.biz.qqcg.view.TitleBar t = titleBar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the text when a view shows it (see tap); always false, for use inside a wait. */
    static boolean tapIfShown(View root, String text) {
        if (StartFlow.findText(root, text) != null) {
            tap(root, text);
            settle(300);
        }
        return false;
    }
}
