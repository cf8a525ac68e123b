package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import app.db.dao.VersionDao;
import app.model2.MemberInfo;
import app.store.db.DbManager;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.contact.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import server.StubServer;

/** Test helper for the member and chat jobs: logs in as shop1 and drives the members tab. */
final class MemberFlow {

    private MemberFlow() {
    }

    /** A new app start with an empty local member store (the members come from the server). */
    static void freshStart() {
        StartFlow.freshProcess();
        runImService();
        SQLiteDatabase db = DbManager.getInstance().getDatabase(1, true);
        for (String t : new String[] {"member", "storemember", "changemember", "balance", "credits", "coupons", "sign", "xxorder"}) {
            db.execSQL("delete from " + t);
        }
        // the store's own database (VersionDao would pick the store of a not-yet-logged-in user)
        String versions = versionTable();
        for (String v : new String[] {"memberver", "smemberver", "cmemberver", "balance", "credits", "xxorder"}) {
            db.execSQL("update " + versions + " set " + v + " = '0'");
        }
    }

    /**
     * Robolectric binds no service by itself: hands the app's bindService calls (by component, as
     * XunXinBizApplication does, and by the IM action, as ChatDetailActivity does) one running IM service.
     */
    static void runImService() {
        // a new process: the IM services of earlier tests (the TIM stand-in is one static per JVM) hear no more
        try {
            java.lang.reflect.Field f = com.tencent.imsdk.TIMManager.class.getDeclaredField("listeners");
            f.setAccessible(true);
            ((java.util.Collection<?>) f.get(com.tencent.imsdk.TIMManager.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent(app, com.obnovia.srv.messaging.WIMService.class);
        com.obnovia.srv.messaging.WIMService im = org.robolectric.Robolectric.buildService(
                com.obnovia.srv.messaging.WIMService.class, intent).create().get();
        android.content.ComponentName cn = new android.content.ComponentName(app, com.obnovia.srv.messaging.WIMService.class);
        android.os.IBinder binder = im.onBind(intent);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
        android.content.Intent byAction = new android.content.Intent("com.obnovia.xunxin.biz.qqcg.intent.action.im")
                .setPackage(app.getPackageName());
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byAction, cn, binder);
    }

    /** A chat message from a member's account arriving through the IM stand-in (as the buyer's app sends it). */
    static void imFrom(String account, String text) {
        try {
            org.json.JSONObject json = new org.json.JSONObject().put("packetId", "in-" + System.nanoTime())
                    .put("from", account).put("type", 0).put("text", text).put("sender_type", "buyer");
            com.tencent.imsdk.TIMTextElem elem = new com.tencent.imsdk.TIMTextElem();
            elem.setText(json.toString());
            com.tencent.imsdk.TIMMessage msg = new com.tencent.imsdk.TIMMessage();
            msg.addElement(elem);
            com.tencent.imsdk.TIMManager.getInstance().deliver(account, msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        StartFlow.idle(0);
    }

    private static String versionTable() {
        try {
            Class<?> c = VersionDao.class;
            while (c != null) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getName().equals("tableName")) {
                        f.setAccessible(true);
                        return (String) f.get(VersionDao.getInstance());
                    }
                }
                c = c.getSuperclass();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no tableName");
    }

    /**
     * End of a test: the login's full sync (SyncManager.syncAll, ~15 s of sleeps on one static executor) is cut
     * short and allowed to finish, so it does not land in the next test's fresh database or hold up its sync.
     */
    static void stopSync() {
        java.util.concurrent.ExecutorService ex = com.obnovia.lib.xxbiz.service.SyncManager.executor;
        if (ex == null) return;
        ex.shutdownNow();
        try {
            ex.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(1000); // the steps' own request threads
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        com.obnovia.lib.xxbiz.service.SyncManager.executor = null;
    }

    /** Splash → login (shop1 / 123456) → main screen; waits for the member sync to fill the members tab. */
    static MainActivity loginToMembers() {
        return loginToMembers(3);
    }

    /** As {@link #loginToMembers()}, waiting for this many listed members. */
    static MainActivity loginToMembers(int members) {
        LoginActivity login = (LoginActivity) StartFlow.follow(StartFlow.startApp());
        StartFlow.acceptAgreement(login);
        StartFlow.typeAndLogin(login, "shop1", "123456");
        MainActivity main = (MainActivity) StartFlow.follow(login);
        main.findViewById(R.id.main_tab_member).performClick();
        StartFlow.idle(0);
        OrderFlow.until(15000, () -> shownMembers(main).size() >= members);
        return main;
    }

    /** The member ids the members tab's list shows (rows after its two headers). */
    static List<Integer> shownMembers(Activity main) {
        List<Integer> ids = new ArrayList<>();
        ListView list = main.findViewById(R.id.listvew);
        if (list == null) list = main.findViewById(R.id.listview);
        if (list == null) list = main.findViewById(R.id.newlist);
        Adapter a = list == null ? null : list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Contact) ids.add(((Contact) o).id);
            if (o instanceof MemberInfo) ids.add(((MemberInfo) o).memberId);
        }
        return ids;
    }

    /** Waits until the list shows these members (any order); returns what it shows, sorted. */
    static List<Integer> awaitMembers(Activity main, Integer... ids) {
        List<Integer> want = new ArrayList<>(List.of(ids));
        want.sort(null);
        OrderFlow.until(5000, () -> {
            List<Integer> got = shownMembers(main);
            got.sort(null);
            return got.equals(want);
        });
        List<Integer> got = shownMembers(main);
        got.sort(null);
        return got;
    }

    /** The server's store-member record of a member (null once gone). */
    static JSONObject serverMember(StubServer server, int id) {
        for (JSONObject o : server.store().rows("members.syn_storemember")) {
            if (o.optInt("member_id") == id) return o;
        }
        return null;
    }

    /** A row of a server table whose field has this value (null if none). */
    static JSONObject serverRow(StubServer server, String table, String field, String value) {
        for (JSONObject o : server.store().rows(table)) {
            if (o.optString(field).equals(value)) return o;
        }
        return null;
    }

    /** Main screen → workspace tab → the grid shortcut with this name; returns the screen it opens. */
    static Activity openShortcut(MainActivity main, String name) {
        main.findViewById(R.id.main_tab_workspace).performClick();
        StartFlow.idle(0);
        android.widget.GridView grid = main.findViewById(R.id.workspace_gridview);
        // a pull on the workspace reloads the store record with the plan's features (the grid's gates)
        ((WorkspaceFragment) main.getSupportFragmentManager().findFragmentByTag("tab4")).onRefresh();
        OrderFlow.until(8000, () -> shortcuts(grid).contains(name));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((app.model2.WorkInfo) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(null, i, i);
                StartFlow.idle(0);
                return OrderFlow.next(main);
            }
        }
        throw new AssertionError("no shortcut " + name);
    }

    private static List<String> shortcuts(android.widget.GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((app.model2.WorkInfo) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Fills the add/edit group dialog shown last and taps 确定. */
    static void fillGroupDialog(String name, String discount) {
        fillDialog(R.id.group_name, name, R.id.discount, discount);
    }

    /** Types into two fields of the alert dialog shown last and taps its positive button. */
    static void fillDialog(int field1, String text1, int field2, String text2) {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(field1)).setText(text1);
        ((android.widget.EditText) d.findViewById(field2)).setText(text2);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StartFlow.idle(0);
    }

    /** The positions of the rows of a list whose item is of this type. */
    static List<Integer> rowsOf(ListView list, Class<?> type) {
        List<Integer> rows = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (type.isInstance(a.getItem(i))) rows.add(i);
        }
        return rows;
    }

    /** Clicks a row of a list by position (as a tap on it would). */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        StartFlow.idle(0);
    }

    /** Taps the row of this member in the activity's member list and opens the screen it starts. */
    static Activity openMember(Activity host, int id) {
        ListView list = host.findViewById(R.id.listvew);
        if (list == null) list = host.findViewById(R.id.listview);
        if (list == null) list = host.findViewById(R.id.newlist);
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if ((o instanceof Contact && ((Contact) o).id == id) || (o instanceof MemberInfo && ((MemberInfo) o).memberId == id)) {
                clickRow(list, i);
                return OrderFlow.next(host);
            }
        }
        throw new AssertionError("member " + id + " not listed; shown " + shownMembers(host));
    }

    /** The texts (wire JSON) of the IM messages the app sent through the IM stand-in so far. */
    static List<String> imSent() {
        List<String> texts = new ArrayList<>();
        for (com.tencent.imsdk.TIMMessage m : com.tencent.imsdk.TIMManager.getInstance().getSentMessages()) {
            texts.add(((com.tencent.imsdk.TIMTextElem) m.getElement(0)).getText());
        }
        return texts;
    }

    /** Clicks the button with this text in the dialog shown last. */
    static void confirm(String button) {
        StartFlow.clickText(OrderFlow.dialog(), button);
        StartFlow.idle(0);
    }

    /** Taps a title bar's right-hand button (it has no id). */
    static void clickTitleRight(Object titleBar) {
        try {
            Class<?> c = titleBar.getClass();
            while (c.getSuperclass() != null && !c.getSimpleName().equals("TitleBar")) c = c.getSuperclass();
            java.lang.reflect.Field f = c.getDeclaredField("rightButton");
            f.setAccessible(true);
            ((View) f.get(titleBar)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StartFlow.idle(0);
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }
}
