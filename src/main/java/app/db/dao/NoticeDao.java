/*
 * Stores notices in the SQLite notice table and converts rows through NoticeColumns. Notices are
 * read back by id, by type, or newest first by create_time. Callers share one instance created on
 * first use by getInstance. updateNotices updates existing rows and inserts missing ones, and for
 * a newly inserted notice of type 0 it also starts a download of the voice file. The batch insert,
 * delete and update methods report failures through LogUtil.errorAndRecord.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Notice;
import app.store.db.NoticeColumns;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.LogUtil;

import com.obnovia.srv.im.media.MediaUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 公告数据库操作
 */
public class NoticeDao extends BaseDao {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static NoticeDao instance = null;

    public NoticeDao() {
        super("notice");
    }

    public static NoticeDao getInstance() {
        if (instance == null) {
            instance = new NoticeDao();
        }
        return instance;
    }

    /**
     * 通过公告id返回公告
     */
    public Notice getNoticeById(String noticeId) {
        // Returned unchanged, as an empty Notice, when no row has this notice_id.
        Notice notice = new Notice();

        SQLiteDatabase db = getWriteDatabase();

        String sql = "notice_id=?";
        String[] selectionArgs = {noticeId};
        Cursor c = db.query("notice", NoticeColumns.columns, sql, selectionArgs,
                null, null, null);


        if (c != null && c.moveToNext()) {
            notice = NoticeColumns.fromCursor(c);
        }
        if (c != null) {
            c.close();
        }
        return notice;
    }

    /**
     * 通过公告类型来返回相应的多条notice对象
     */
    public List<Notice> getNoticesByType(int noticeType) {
        List<Notice> noticeList = new ArrayList<Notice>();

        SQLiteDatabase db = getReadDatabase();

        // Returns every notice of one type with the newest create_time first; an unknown type
        // yields an empty list.
        String sql = "notice_type=?";
        String orderSql = "create_time desc";
        String[] selectionArgs = {String.valueOf(noticeType)};
        Cursor c = db.query("notice", NoticeColumns.columns, sql, selectionArgs,
                null, null, orderSql);
        if (c != null) {
            while (c.moveToNext()) {
                noticeList.add(NoticeColumns.fromCursor(c));
            }
            c.close();
        }

        return noticeList;
    }

    public void updateNotice(Notice notice) {
        SQLiteDatabase db = getWriteDatabase();

        // Only the title, content, voice, figure, image and web URL columns are overwritten. Other
        // columns keep their stored values, and an id with no row updates nothing.
        ContentValues values = new ContentValues();

        values.put("title", notice.title);
        values.put("content", notice.content);
        values.put("voiceurl", notice.voiceUrl);
        values.put("voicelong", notice.voiceLong);
        values.put("voice_automatic", notice.voiceAutomatic);
        values.put("notice_figure", notice.noticeFigure);
        values.put("notice_img", notice.noticeImg);
        values.put("notice_web_url", notice.noticeWebUrl);
        db.update("notice", values, "notice_id=?",
                new String[]{String.valueOf(notice.noticeId)});
    }

    public void insertNotices(List<Notice> list) {
        SQLiteDatabase db = getWriteDatabase();
        try {
            // The whole list goes in one transaction. insert returns -1 instead of throwing on a
            // conflict, so such a row is skipped while the rest still commit.
            db.beginTransaction();
            for (Notice notice : list) {
                ContentValues values = NoticeColumns.toContentValues(notice);
                db.insert("notice", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "insertNotices " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteNotices(String[] noticeIdArrays) {
        try {
            SQLiteDatabase db = getWriteDatabase();
            // Each id is deleted in its own statement with no transaction, so a failure part-way
            // leaves earlier deletions applied. A null array throws, and the exception is
            // recorded.
            for (int i = 0; i < noticeIdArrays.length; i++) {
                db.delete("notice", "notice_id=?", new String[]{noticeIdArrays[i]});
            }
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "deleteNotice " + e.getMessage());
        }
    }

    public void updateNotices(List<Notice> list) {
        SQLiteDatabase db = getWriteDatabase();
        try {
            db.beginTransaction();
            for (Notice notice : list) {
                // Unlike updateNotice, this leaves out voice_automatic and notice_figure, so an
                // existing row keeps its stored values for those columns.
                ContentValues values = new ContentValues();

                values.put("title", notice.title);
                values.put("content", notice.content);
                values.put("voiceurl", notice.voiceUrl);
                values.put("voicelong", notice.voiceLong);
                values.put("notice_img", notice.noticeImg);
                values.put("notice_web_url", notice.noticeWebUrl);
                int flag = db.update("notice", values, "notice_id=?",
                        new String[]{String.valueOf(notice.noticeId)});
                // A flag of 0 means no row had this id, so the full notice is inserted instead of
                // updated.
                if (flag == 0) {
                    db.insert("notice", null, NoticeColumns.toContentValues(notice));
                    // 新插入的类型为0的公告，下载其语音文件
                    if (notice.noticeType == 0) {
                        // Set up with MediaUpload.uploadUrl and the folder path qqcg/voice. The
                        // callbacks only call their super methods, so the download's outcome has
                        // no effect on the transaction.
                        TransferClient tc = new TransferClient();
                        tc.setup(context, MediaUpload.uploadUrl,
                                "qqcg" + File.separator + "voice");
                        tc.download(notice.voiceUrl, null, new UploadCallback2<File>() {
                            @Override
                            public void onSuccess(File file) {
                                super.onSuccess(file);
                            }

                            @Override
                            public void onError(Throwable throwable, String s) {
                                super.onError(throwable, s);
                            }
                        });
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "updateNotice " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 普通倒序查询
     */
    public Notice getLatestNotice() {

        // The first row under create_time desc is the newest notice of any type; an empty table
        // leaves this empty Notice.
        Notice notice = new Notice();
        String orderBy = "create_time desc";
        SQLiteDatabase db = getWriteDatabase();

        Cursor c = db.query("notice", NoticeColumns.columns, null, null, null, null,
                orderBy);

        if (c.moveToNext()) {
            notice = NoticeColumns.fromCursor(c);
        }
        c.close();
        return notice;
    }


    public List<Notice> getAllNotices() {
        List<Notice> list = new ArrayList<Notice>();
        SQLiteDatabase db = getReadDatabase();
        // Returns every notice regardless of type, newest create_time first.
        String orderBy = "create_time desc";
        Cursor c = db.query("notice", NoticeColumns.columns, null, null, null, null,
                orderBy);
        if (c != null) {
            while (c.moveToNext()) {
                list.add(NoticeColumns.fromCursor(c));
            }
            c.close();
        }
        return list;
    }

}
