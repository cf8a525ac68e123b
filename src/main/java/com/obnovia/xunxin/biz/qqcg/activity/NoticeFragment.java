/*
 * Lists the current user's service conversations, with pinned ones on top and the rest by date,
 * and offers per-conversation actions from a long-press dialog. DialogListTask loads the messages,
 * NoticeComparator orders them by a pin sequence kept in a per-user SharedPreferences file and
 * then by date, and MessageListAdapter2 displays them. A long press stores the row's pin and read
 * state in fields that NoticeActionListener then uses to dial, toggle the read mark, pin or unpin,
 * or delete the conversation, so the dialog must be built before any of its actions run. A
 * msg.refresh broadcast reloads the list.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.ChatMessage;
import app.util.LogUtil;
import app.util.MediaUtils;

import com.obnovia.srv.im.db.MessageContract;
import com.obnovia.srv.im.dao.IMProvider;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.MessageListAdapter2;
import com.obnovia.xunxin.biz.qqcg.download.DialogListTask;
import com.obnovia.xunxin.biz.qqcg.view.BaseFragment;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通知消息列表
 */
@SuppressLint("WorldWriteableFiles")
public class NoticeFragment extends BaseFragment {

    /**
     * Static, so every instance in the process shares it: the mainCallback.refresh() call in
     * onActivityCreated runs only for the first instance created.
     */
    private static int initialized = 0;

    private Context activity;
    private View rootView = null;
    private ListView messageList = null;

    private Handler handler = new Handler();
    private ContentObserver rosterObserver;

    private MessageListAdapter2 adapter = null;

    private MainCallback mainCallback;

    /**
     * Pin sequence and read mark of the conversation last long-pressed; they are set when the
     * dialog is built and read when one of its actions is clicked.
     */
    private int topState = 0;
    private int readState = 0;

    /**
     * The "MemberTopBiz" + user id file maps keys made by MediaUtils.stripAfterAt(jid) to pin
     * sequences (0 means not pinned), plus a "maxtop" key holding the highest sequence handed out.
     */
    private SharedPreferences topPrefs;
    private SharedPreferences.Editor topPrefsEditor;

    /**
     * The open long-press dialog; every NoticeActionListener click dismisses it.
     */
    private AlertDialog actionDialog;

    public NoticeFragment() {
        rosterObserver = new RosterObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_chat_fragment_layout, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTitleBar();
        setupList();
        loadNotices();
        if (initialized == 0) {
            initialized = 1;
            if (mainCallback != null) {
                mainCallback.refresh();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mainCallback != null) {
            mainCallback.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        String datefile = "MemberTopBiz" + AppSettings.getInstance().getUserId();
        topPrefs = activity.getSharedPreferences(datefile, Context.MODE_PRIVATE);
        topPrefsEditor = topPrefs.edit();
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        mainCallback = ((MainActivity) activity).getMainCallback();
        // The observer and receiver registered here are removed in onDestroy.
        activity.getContentResolver().registerContentObserver(MessageContract.CONTENT_URI, true, rosterObserver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        activity.getContentResolver().unregisterContentObserver(rosterObserver);
        activity.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private void hideWaiting() {
        rootView.findViewById(R.id.xunxin_waiting).setVisibility(View.GONE);
    }

    /**
     * Each call starts a new DialogListTask. Both callbacks hide the waiting view, and the
     * no-notice layout is shown when the load fails or returns nothing.
     */
    private void loadNotices() {
        DialogListTask task = new DialogListTask(activity);
        task.setListener(new DialogListTask.DialogListListener() {
            @Override
            public void onFailed() {
                LogUtil.infoWithTag("NoticeFragment", "QueryDialogsAsyncTask onQueryFailure...");
                hideWaiting();
                rootView.findViewById(R.id.no_notice_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaded(List<ChatMessage> data) {
                LogUtil.infoWithTag("NoticeFragment", "QueryDialogsAsyncTask onQuerySuccess...");
                hideWaiting();
                if (data == null || data.size() == 0) {
                    rootView.findViewById(R.id.no_notice_layout).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.no_notice_layout).setVisibility(View.GONE);
                    // Sorting happens only when there is data; a null result is still passed to
                    // the adapter, so onResume and onStart check getItems() for null.
                    Collections.sort(data, new NoticeComparator());
                }
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
            }
        });
        task.execute("");
    }

    private void setupTitleBar() {
        TitleBar titleBar = getTitleBar();
        titleBar.setLeftImage(R.drawable.notice_top_left);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host to tab 0.
                mainCallback.selectTab(0);
            }
        });

        titleBar.setTitle("客服", Color.rgb(0xff, 0xff, 0xff));
        titleBar.setRightButton(R.drawable.search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void setupList() {
        messageList = (ListView) rootView.findViewById(R.id.lv_message);
        adapter = new MessageListAdapter2(activity);
        messageList.setAdapter(adapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the conversation for this row, identified by its jid, with its display
                // name as the title.
                ChatMessage msg = (ChatMessage) adapter.getItem(position);
                Intent intent = new Intent(activity, ChatDetailActivity.class);
                intent.putExtra("jid", msg.getJid());
                intent.putExtra("title", msg.getDisplayName());
                startActivity(intent);

            }
        });


        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressLint({"InlinedApi", "WorldWriteableFiles"})
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage msg = (ChatMessage) adapter.getItem(position);

                //对话框布局界面
                LayoutInflater inflater = LayoutInflater.from(activity);
                View actionView = inflater.inflate(R.layout.selec_row, null);

                TextView nameTextView = (TextView) actionView.findViewById(R.id.tv_name);
                nameTextView.setText(msg.getDisplayName());


                TextView telTextView = (TextView) actionView.findViewById(R.id.tv_tel);
                telTextView.setOnClickListener(new NoticeActionListener(msg));

                TextView returnTextView = (TextView) actionView.findViewById(R.id.tv_tel);
                returnTextView.setOnClickListener(new NoticeActionListener(msg));

                TextView readTextView = (TextView) actionView.findViewById(R.id.tv_mark);
                // Both preference files use this key, the same one the comparator and the action
                // listener derive from the jid.
                String skey = MediaUtils.stripAfterAt(msg.getJid());
                String prefsFileName = "NoticeBiz" + AppSettings.getInstance().getUserId();

                //以多进程模式读取SharedPreferences
                SharedPreferences prefs = activity.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
                readState = prefs.getInt(skey, 0);

                // A stored value above 0 marks the conversation unread, so the dialog offers to
                // mark it read; otherwise it offers to mark it unread.
                if (readState > 0) {
                    readTextView.setText("标记已读");
                } else {
                    readTextView.setText("标记未读");
                }
                readTextView.setOnClickListener(new NoticeActionListener(msg));

                TextView topTextView = (TextView) actionView.findViewById(R.id.tv_top);
                // A value above 0 in the per-user pin file means the conversation is pinned.
                topState = topPrefs.getInt(skey, 0);

                if (topState > 0) {
                    topTextView.setText("取消置顶聊天");
                } else {
                    topTextView.setText("置顶聊天");
                }
                topTextView.setOnClickListener(new NoticeActionListener(msg));

                TextView delContactTextView = (TextView) actionView.findViewById(R.id.tv_del);
                delContactTextView.setOnClickListener(new NoticeActionListener(msg));

                ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.AppBaseTheme);

                // Kept in actionDialog so the action listener can dismiss it.
                actionDialog = new AlertDialog.Builder(context).setView(actionView).show();


                // Returning true consumes the long press, so the item-click handler does not also
                // open the chat.
                return true;
            }
        });


    }

    /**
     * Lets other screens trigger a reload by broadcasting msg.refresh.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh")) {
                loadNotices();
            }
        }
    };

    /**
     * Handles every row of the long-press dialog for one conversation and picks the action by the
     * clicked view's id. It relies on readState and topState having been set by the long press
     * that built the dialog.
     */
    public class NoticeActionListener implements View.OnClickListener {


        private ChatMessage notice;

        public NoticeActionListener(ChatMessage notice) {
            this.notice = notice;
        }

        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v) {
            String prefsFileName = "NoticeBiz" + AppSettings.getInstance().getUserId();
            SharedPreferences prefs = activity.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
            String skey = MediaUtils.stripAfterAt(notice.getJid());

            switch (v.getId()) {
                case R.id.tv_tel: // 拨打电话
                    if (TextUtils.isEmpty(notice.getPhotoUrl())) {
                        Toast.makeText(activity, "该联系人无电话号码", Toast.LENGTH_LONG).show();
                    } else {
                        // The number comes from notice.getPhotoUrl(); ACTION_DIAL only opens the
                        // dialer with it filled in.
                        Uri uri = Uri.parse("tel:" + notice.getPhotoUrl());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    break;
                case R.id.tv_mark: // 未读已读
                    // Removing the key makes the conversation read and storing 1 makes it unread;
                    // the matching notice.read or notice.arrive broadcast informs other screens.
                    Intent intent2 = new Intent();
                    SharedPreferences.Editor editor = prefs.edit();

                    if (readState > 0) { // 原加在文件里的为未读，此时要变为已读

                        editor.remove(skey);
                        intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.notice.read");
                    } else {
                        editor.putInt(skey, 1);
                        intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.notice.arrive");
                    }

                    editor.commit();
                    activity.sendBroadcast(intent2);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.tv_top:  // 置顶或取消
                    // Pin sequences grow from maxtop, so the most recently pinned conversation
                    // gets the largest value and sorts first. Example: with maxtop 2, pinning
                    // stores 3 for this key and as maxtop; unpinning that conversation stores 0
                    // and drops maxtop back to 2, while unpinning one stored as 1 leaves maxtop at
                    // 3.
                    int maxTop = topPrefs.getInt("maxtop", 0);

                    if (topState > 0) {
                        topPrefsEditor.putInt(skey, 0);

                        if (topState == maxTop) {
                            topPrefsEditor.putInt("maxtop", --maxTop);
                        }
                    } else {
                        topPrefsEditor.putInt("maxtop", ++maxTop);
                        topPrefsEditor.putInt(skey, maxTop);
                    }

                    topPrefsEditor.commit();
                    // Re-sorts the adapter's list in place so the new pin order shows at once.
                    Collections.sort(adapter.getItems(), new NoticeComparator());
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.tv_del: // 删除
                    Uri uri = Uri.withAppendedPath(IMProvider.CONTENT_URI, "message");
                    // Deletes every stored message row with this jid through the content provider;
                    // cnt is the number of rows removed.
                    int cnt = activity.getContentResolver().delete(uri, "jid = ?", new String[]{notice.getJid()});

                    if (cnt > 0) {
                        // Clears this key's pin and read mark so a later conversation with the
                        // same key starts unpinned and read.
                        topPrefsEditor.putInt(skey, 0).commit();

                        if (prefs.contains(skey)) {
                            prefs.edit().remove(skey).commit();
                        }

                        adapter.removeItem(notice);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(activity, "删除聊天成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "删除聊天失败", Toast.LENGTH_SHORT).show();
                    }


                    //更新对话列表对话消息
                    Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.notice.read");
                    intent.putExtra("newjid", skey);
                    activity.sendBroadcast(intent);
                    break;
            }


            // Every action, including a failed delete, closes the dialog.
            actionDialog.dismiss();
        }
    }

    /**
     * Watches MessageContract.CONTENT_URI and its descendants, as registered in onCreate; a change
     * is only logged and does not reload the list.
     */
    private class RosterObserver extends ContentObserver {
        public RosterObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.infoWithTag("NoticeFragment", "RosterObserver.onChange: " + selfChange);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items stay null until the first load delivers data, so there is nothing to refresh
        // before that.
        if (adapter.getItems() != null) {
            adapter.notifyDataSetChanged();//刷新列表
        }
    }

    @Override
    public void onStart() {
        // Re-sorts with the current pin file each time the fragment starts, before the superclass
        // call.
        if (adapter.getItems() != null) {
            Collections.sort(adapter.getItems(), new NoticeComparator());
            adapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    /**
     * A higher pin sequence comes first, so pinned conversations precede unpinned ones (0) and
     * later pins precede earlier ones; equal sequences fall back to getDate() from newest to
     * oldest. Example: sequences 2 and 0 return -1, putting the pinned one first; two unpinned
     * messages dated 100 and 200 put the 200 one first.
     */
    private class NoticeComparator implements Comparator<ChatMessage> {

        @Override
        public int compare(ChatMessage arg0, ChatMessage arg1) {

            String skey0 = MediaUtils.stripAfterAt(arg0.getJid());

            String skey1 = MediaUtils.stripAfterAt(arg1.getJid());

            int seq0 = topPrefs.getInt(skey0, 0);
            int seq1 = topPrefs.getInt(skey1, 0);

            if (seq0 > seq1) {
                return -1;
            } else if (seq0 < seq1) {
                return 1;
            } else {
                long date1 = arg0.getDate();
                long date2 = arg1.getDate();

                if (date1 > date2) {
                    return -1;
                } else if (date1 < date2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
