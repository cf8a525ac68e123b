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

/** Test helper for the member and chat jobs (issue 10): logs in as shop1 and drives the members tab. */
final class MemberFlow {

    private MemberFlow() {
    }

    /** A new app start with an empty local member store (the members come from the server). */
    static void freshStart() {
        StartFlow.freshProcess();
        StartFlow.runImService();
        SQLiteDatabase db = DbManager.getInstance().getDatabase(1, true);
        for (String t : new String[] {"member", "storemember", "changemember"}) {
            db.execSQL("delete from " + t);
        }
        for (String v : new String[] {"memberver", "smemberver", "cmemberver"}) {
            VersionDao.getInstance().saveVersion(v, "0");
        }
    }

    /** Splash → login (shop1 / 123456) → main screen; waits for the member sync to fill the members tab. */
    static MainActivity loginToMembers() {
        LoginActivity login = (LoginActivity) StartFlow.follow(StartFlow.startApp());
        StartFlow.acceptAgreement(login);
        StartFlow.typeAndLogin(login, "shop1", "123456");
        MainActivity main = (MainActivity) StartFlow.follow(login);
        main.findViewById(R.id.main_tab_member).performClick();
        StartFlow.idle(0);
        OrderFlow.until(15000, () -> shownMembers(main).size() >= 3);
        return main;
    }

    /** The member ids the members tab's list shows (rows after its two headers). */
    static List<Integer> shownMembers(Activity main) {
        List<Integer> ids = new ArrayList<>();
        ListView list = main.findViewById(R.id.listvew);
        if (list == null) list = main.findViewById(R.id.listview);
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

    /** Clicks a row of a list by position (as a tap on it would). */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        StartFlow.idle(0);
    }

    /** Taps the row of this member in the activity's member list and opens the screen it starts. */
    static Activity openMember(Activity host, int id) {
        ListView list = host.findViewById(R.id.listvew);
        if (list == null) list = host.findViewById(R.id.listview);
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
