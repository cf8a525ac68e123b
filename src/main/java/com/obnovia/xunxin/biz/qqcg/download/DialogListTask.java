/*
 * Loads the dialog list in the background from IMProvider's dialogList URI, one ChatMessage per
 * cursor row, and tags each with a VIP level. The jid is reduced with MediaUtils.stripAfterAt and
 * checked against SellerDao first, then against MemberDao. The list reaches the DialogListListener
 * in onPostExecute on the UI thread. If no listener is set by then, the result is dropped.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.model2.ChatMessage;
import app.model2.Member;
import app.model2.MemberInfo;
import app.util.LogUtil;
import app.util.MediaUtils;

import com.obnovia.srv.im.dao.IMProvider;

import java.util.ArrayList;
import java.util.List;

public class DialogListTask extends AsyncTask<String, String, List<ChatMessage>> {
    private Context context;
    private DialogListListener listener = null;

    public DialogListTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<ChatMessage> doInBackground(String... arg) {
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        Cursor cursor = null;
        // Any exception, for example from a DAO lookup, is logged and ends the loop; the rows read
        // before it are still returned.
        try {
            // do query
            Uri queryUri = Uri.withAppendedPath(IMProvider.CONTENT_URI, "dialogList");
            cursor = context.getContentResolver().query(queryUri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ChatMessage cm = new ChatMessage(cursor);
                String localJidforStoreUser = MediaUtils.stripAfterAt(cm.getJid());

                // Seller dialogs are added unchanged; their vipLevel stays -1.
                if (SellerDao.getInstance().isSeller(localJidforStoreUser)) {
                    list.add(cm);
                } else {


                    MemberInfo member_info = MemberDao.getInstance().findMemberByName(localJidforStoreUser);
                    if (member_info != null) {
                        Member member = MemberDao.getInstance().getStoreMember(member_info.memberId);
                        // For a known member, vipLevel is set to member.level when
                        // positive, otherwise 0. Unknown names keep -1.
                        cm.vipLevel = 0;

                        if (member.level > 0) {
                            cm.vipLevel = member.level;
                        }

                    }

                    list.add(cm);
                }
            }
        } catch (Exception e) {
            LogUtil.printError(e);
        } finally {
            // The cursor is closed in finally, on both the normal and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    public void setListener(DialogListListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<ChatMessage> result) {
        super.onPostExecute(result);
        // An empty query or an early exception yields an empty list, which goes to onLoaded like
        // any other.
        if (listener != null) {
            if (result == null) {
                listener.onFailed();
            } else {
                listener.onLoaded(result);
            }
        }
    }

    public interface DialogListListener {

        public void onFailed();

        public void onLoaded(List<ChatMessage> list);
    }


}
