package com.obnovia.xunxin.biz.qqcg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Test helper for the goods jobs (issue 8): logs in as the seeded shop owner and drives the goods screens. */
final class GoodsFlow {

    private GoodsFlow() {
    }

    /** A new app start with an empty local database of the seeded store (id 1) (the goods, promotions and classes come from the server). */
    static void freshStart() {
        StartFlow.freshProcess();
        StartFlow.runImService();
        // A new process: the sync queue (a full sync pauses ~13 s between steps) and the sync clients of the
        // previous app start are not carried over.
        com.obnovia.lib.xxbiz.service.SyncManager.executor = null;
        com.obnovia.lib.xxbiz.service.NoticeFacade.noticeClient = null;
        com.obnovia.lib.xxbiz.service.NoticeFacade.recordClient = null;
        com.obnovia.lib.xxbiz.service.NoticeFacade.feedbackClient = null;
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

    /** The first shown, non-empty list view under root. */
    static AdapterView<?> visibleList(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null
                && ((AdapterView<?>) root).getAdapter().getCount() > 0) {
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

    /** Waits for the login's sync to list the store's two on-sale goods. */
    static void awaitSynced(server.StubServer server, View onSale) {
        if (!until(20000, () -> shownGoods(onSale).size() == 2)) {
            throw new AssertionError("goods not listed: " + shownGoods(onSale) + " syncs "
                    + server.store().requests("goods_class", "syncgoods") + " local "
                    + app.db.dao.GoodsDao.getInstance().getOnSaleGoods().size());
        }
    }
}
