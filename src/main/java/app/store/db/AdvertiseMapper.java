/*
 * Converts between Advertise objects and rows of one table: toContentValues builds the values for
 * an insert or update, and fromCursor rebuilds an object from a row. The two must stay in step
 * with columns, because fromCursor reads by index while toContentValues writes by name.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Advertise;

/** Row mapping of the advertise table (the store's own banner ads) to {@link Advertise}. */
public final class AdvertiseMapper implements BaseColumns {
    /**
     * Order matters here. Position i is the index fromCursor reads, so adding or moving a column
     * means renumbering fromCursor.
     */
    public static final String[] columns = new String[]{
            _ID,
            "advertise_id",
            "advertise_name",
            "advertise_link",
            "purl",
            "state",
    };

    /**
     * _ID is never put, so the database keeps or assigns its own row id.
     */
    public static ContentValues toContentValues(Advertise ad) {
        ContentValues values = new ContentValues();
        values.put("advertise_id", ad.advertiseId);
        values.put("advertise_name", ad.advertiseName);
        values.put("advertise_link", ad.advertiseLink);
        values.put("purl", ad.pictureUrl);
        values.put("state", ad.state);
        return values;
    }

    /** Reads by position in columns (index 0, _ID, is skipped). */
    public static Advertise fromCursor(Cursor c) {
        Advertise ad = new Advertise();
        ad.advertiseId = c.getInt(1);
        ad.advertiseName = c.getString(2);
        ad.advertiseLink = c.getString(3);
        ad.pictureUrl = c.getString(4);
        ad.state = c.getInt(5);
        return ad;
    }
}
