/*
 * Maps Notice messages to and from rows of a notice table. Writing goes by column name in
 * toContentValues, and reading goes by position in fromCursor, in the order of columns.
 * Voice-related fields sit alongside the text, image and web-link fields of each notice.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.Notice;

public class NoticeColumns implements BaseColumns {

    /**
     * Each name's position is the index fromCursor uses; e.g. voicelong is at 7 and is read as an
     * int, while notice_web_url closes the list at 12.
     */
    public static final String[] columns = new String[]{
            _ID,
            "notice_id",
            "notice_type",
            "title",
            "create_time",
            "content",
            "voiceurl",
            "voicelong",
            "storeid",
            "notice_figure",
            "voice_automatic",
            "notice_img",
            "notice_web_url"
    };

    public static ContentValues toContentValues(Notice notice) {
        ContentValues values = new ContentValues();

        values.put("notice_id", notice.noticeId);
        values.put("notice_type", notice.noticeType);
        values.put("title", notice.title);
        values.put("create_time", notice.createTime);
        values.put("content", notice.content);
        values.put("voiceurl", notice.voiceUrl);
        values.put("voicelong", notice.voiceLong);
        values.put("storeid", notice.storeId);
        values.put("notice_figure", notice.noticeFigure);
        values.put("voice_automatic", notice.voiceAutomatic);
        values.put("notice_img", notice.noticeImg);
        values.put("notice_web_url", notice.noticeWebUrl);
        return values;
    }

    /**
     * The cursor must be positioned on a row of a query using columns; storeid at index 8 and
     * voice_automatic at index 10 are read as ints.
     */
    public static Notice fromCursor(Cursor cursor) {
        Notice notice = new Notice();
        notice.noticeId = cursor.getInt(1);
        notice.noticeType = cursor.getInt(2);
        notice.title = cursor.getString(3);
        notice.createTime = cursor.getInt(4);
        notice.content = cursor.getString(5);
        notice.voiceUrl = cursor.getString(6);
        notice.voiceLong = cursor.getInt(7);
        notice.storeId = cursor.getInt(8);
        notice.noticeFigure = cursor.getString(9);
        notice.voiceAutomatic = cursor.getInt(10);
        notice.noticeImg = cursor.getString(11);
        notice.noticeWebUrl = cursor.getString(12);
        return notice;
    }
}
