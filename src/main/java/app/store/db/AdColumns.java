/*
 * Converts AdSpot objects to and from rows of an ad table. columns is the query projection,
 * toContentValues builds the name-keyed values for an insert or update, and fromCursor rebuilds an
 * AdSpot from one row. Writing goes by column name but reading goes by position, so the order of
 * columns is the only link between the two directions.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.AdSpot;

public final class AdColumns implements BaseColumns{
    /**
     * Position 0 is the _ID row key, and each later name's position is the index fromCursor reads
     * it from, so adding or reordering a name here shifts every read after it.
     */
    public static final String[] columns = new String[]{
            _ID,
            "ad_id",
            "picture",
            "ad_desc",
            "commission",
            "industry",
            "longitude",
            "latitude",
            "radius",
            "balance",
            "total_invest",
            "state",
            "create_time",
            "edit_time",
            "remarks",
    };

    /**
     * Every column except _ID is written, so the row key is never set from the model.
     */
    public static ContentValues toContentValues(AdSpot adSpot) {
        ContentValues values = new ContentValues();

        values.put("ad_id", adSpot.adId);
        values.put("picture", adSpot.picture);
        values.put("ad_desc", adSpot.description);
        values.put("commission", adSpot.commission);
        values.put("industry", adSpot.industry);
        values.put("longitude", adSpot.longitude);
        values.put("latitude", adSpot.latitude);
        values.put("radius", adSpot.radius);
        values.put("balance", adSpot.balance);
        values.put("total_invest", adSpot.totalInvest);
        values.put("state", adSpot.state);
        values.put("create_time", adSpot.createTime);
        values.put("edit_time", adSpot.editTime);
        values.put("remarks", adSpot.remarks);

        return values;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first; e.g.
     * radius is read at index 8 because it is ninth in columns, counting _ID as 0.
     */
    public static AdSpot fromCursor(Cursor cursor) {
        AdSpot adSpot = new AdSpot();

        adSpot.adId = cursor.getInt(1);
        adSpot.picture = cursor.getString(2);
        adSpot.description = cursor.getString(3);
        adSpot.commission = cursor.getDouble(4);
        adSpot.industry = cursor.getString(5);
        adSpot.longitude = cursor.getDouble(6);
        adSpot.latitude = cursor.getDouble(7);
        adSpot.radius = cursor.getInt(8);
        adSpot.balance = cursor.getDouble(9);
        adSpot.totalInvest = cursor.getDouble(10);
        adSpot.state = cursor.getInt(11);
        adSpot.createTime = cursor.getInt(12);
        adSpot.editTime = cursor.getInt(13);
        adSpot.remarks = cursor.getString(14);

        return adSpot;
    }


}
