package com.obnovia.xunxin.biz.qqcg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import app.model2.Order;
import app.store.db.DbManager;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.printer.support.Printer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import server.AppWait;
import server.StubServer;

/** Test helper for the order jobs: logs in as the seeded shop owner and drives the orders tab. */
final class OrderFlow {

    private OrderFlow() {
    }

    /**
     * A new app start with an empty local order store (the orders come from the server): the static state a new
     * process starts with (the order lists' page counters; the tab state; the printer slots) is reset too;
     * StartFlow.freshProcess ends the previous start's sync thread.
     */
    static void freshStart() {
        StartFlow.freshProcess();
        for (Class<?> c : new Class<?>[] {OrderListFragment2.class, OrderTwoFragment.class, OrderListFragment.class,
                OrderOneFragment.class, OrderCloseActivity.class, OrderNoPayActivity.class, UnionOrderActivity.class}) {
            setStatic(c, "pageIndex", 1);
        }
        setStatic(OrderFragment.class, "firstLoadDone", 0);
        OrderFragment.currentTab = 0;
        XunXinBizApplication.orderDataState = 0;
        XunXinBizApplication.printConfigs.clear();
        java.util.Arrays.fill(Printer.getPrinters(), null);
        StartFlow.runImService();
        SQLiteDatabase db = DbManager.getInstance().getDatabase(1, true);
        db.execSQL("delete from xxorder");
        db.execSQL("delete from unionorder");
        // the store DB's version row (VersionDao resolves the store from the login, not known yet here)
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("xxorder", "0");
        v.put("unionorder", "0");
        db.update("xxversion", v, "mid=?", new String[] {"1"});
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page an order list's next load reads: a reload sets it to 1, and to 2 once it has shown the first page. */
    static int pageIndex(Class<?> list) {
        try {
            java.lang.reflect.Field f = list.getDeclaredField("pageIndex");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes a field of an order the server holds (e.g. a new order placed today). */
    static void serverOrder(StubServer server, int id, String field, Object value) throws JSONException {
        for (JSONObject o : server.store().rows("order.syncdata")) {
            if (o.getInt("order_id") == id) {
                server.store().upsert("order.syncdata", "order_id", new JSONObject(o.toString()).put(field, value));
            }
        }
    }

    /** The server's copy of an order (null once deleted). */
    static JSONObject serverOrder(StubServer server, int id) throws JSONException {
        for (JSONObject o : server.store().rows("order.syncdata")) {
            if (o.getInt("order_id") == id) return o;
        }
        return null;
    }

    /** Splash → login (shop1 / 123456) → the main screen → its orders tab; waits for the order sync. */
    static MainActivity loginToOrders() {
        LoginActivity login = (LoginActivity) StartFlow.follow(StartFlow.startApp());
        StartFlow.acceptAgreement(login);
        StartFlow.typeAndLogin(login, "shop1", "123456");
        MainActivity main = (MainActivity) StartFlow.follow(login);
        main.findViewById(R.id.main_tab_order).performClick();
        StartFlow.idle(0);
        until(15000, () -> XunXinBizApplication.orderDataState == 2 && !shownOrders(page(main, 0)).isEmpty());
        return main;
    }

    /** Runs the main looper until cond holds, up to ms (the app's requests run on their own threads). */
    static boolean until(long ms, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (AppWait.until(cond)) return true;
        }
        return cond.getAsBoolean();
    }

    /** The view of page i of the orders tab's pager (0 untreated, 1 processed, 2 in delivery or history, ...). */
    static View page(MainActivity main, int i) {
        return orders(main).getChildFragmentManager().getFragments().get(i).getView();
    }

    /** The orders tab of this main screen. */
    static OrderFragment orders(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderFragment) return (OrderFragment) f;
        }
        throw new AssertionError("no orders tab");
    }

    /** The ids of the orders a page's list shows (its adapter's rows). */
    static List<Integer> shownOrders(View root) {
        List<Integer> ids = new ArrayList<>();
        AdapterView<?> list = root == null ? null : find(root, AdapterView.class);
        if (list == null || list.getAdapter() == null) return ids;
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Order) ids.add(((Order) o).orderId);
            if (o instanceof app.model2.UnionOrder) ids.add(((app.model2.UnionOrder) o).id);
        }
        return ids;
    }

    /** Waits until the page shows exactly these orders (in any order); returns what it shows. */
    static List<Integer> awaitShown(View page, Integer... ids) {
        List<Integer> want = new ArrayList<>(List.of(ids));
        want.sort(null);
        until(5000, () -> {
            List<Integer> got = shownOrders(page);
            got.sort(null);
            return got.equals(want);
        });
        List<Integer> got = shownOrders(page);
        got.sort(null);
        return got;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The content of the popup window shown last. */
    static View popup() {
        PopupWindow p = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p == null ? null : p.getContentView();
    }

    /** Measures and lays out a popup's content (its RecyclerView binds rows then); false, to go on waiting. */
    static boolean layout(View content) {
        StartFlow.idle(50);
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 720, 1280);
        return false;
    }

    /** Lays out the popup shown last (its list binds its rows then) and clicks the row with this text. */
    static void clickInPopup(String text) {
        View content = popup();
        StartFlow.idle(100);
        if (StartFlow.findText(content, text) == null) {
            content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            content.layout(0, 0, 720, 1280);
        }
        View v = StartFlow.findText(content, text);
        if (v == null) throw new AssertionError("no row " + text);
        // a list row's click listener sits on the row (the child of the list), not on its text
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && !(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        StartFlow.idle(0);
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    /** Taps "view details" on the order's row of a page's list and opens the order detail screen it starts. */
    static OrderDetailActivity openOrder(Activity host, View page, int orderId) {
        AdapterView<?> list = find(page, AdapterView.class);
        Adapter a = list.getAdapter();
        if (a instanceof android.widget.HeaderViewListAdapter) a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((Order) a.getItem(i)).orderId == orderId) {
                View row = a.getView(i, null, (ViewGroup) list);
                row.findViewById(R.id.show_orderlist_detail).performClick();
                return (OrderDetailActivity) next(host);
            }
        }
        throw new AssertionError("order " + orderId + " not listed: " + shownOrders(page));
    }

    /** The row view of a (union) order in the list under root, as its adapter builds it. */
    static View row(View root, int id) {
        AdapterView<?> list = find(root, AdapterView.class);
        Adapter a = list.getAdapter();
        if (a instanceof android.widget.HeaderViewListAdapter) a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            int oid = o instanceof Order ? ((Order) o).orderId : ((app.model2.UnionOrder) o).id;
            if (oid == id) return a.getView(i, null, (ViewGroup) list);
        }
        throw new AssertionError("order " + id + " not listed: " + shownOrders(root));
    }

    /** The shown row (a laid-out child of the list) of an order in the list under root. */
    static View shownRow(View root, int id) {
        AdapterView<?> list = find(root, AdapterView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (o instanceof Order && ((Order) o).orderId == id) return list.getChildAt(i);
        }
        throw new AssertionError("order " + id + " not shown: " + shownOrders(root));
    }

    /** Opens the orders tab's "more" menu (title bar, right) and taps the item with this text; returns the screen it opens. */
    static Activity orderMenu(MainActivity main, String item) throws ReflectiveOperationException {
        java.lang.reflect.Field f = com.obnovia.xunxin.biz.qqcg.view.TitleBar.class.getDeclaredField("rightButton");
        f.setAccessible(true);
        ((View) f.get(orders(main).getTitleBar())).performClick();
        clickInPopup(item);
        return next(main);
    }

    /** Waits until the server's order has this state. */
    static boolean serverState(StubServer server, int id, int state) {
        return until(5000, () -> {
            try {
                JSONObject o = serverOrder(server, id);
                return o != null && o.getInt("order_state") == state;
            } catch (JSONException e) {
                return false;
            }
        });
    }

    /** Opens the screen the activity started last (or fails). */
    static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        return StartFlow.open(i);
    }
}
