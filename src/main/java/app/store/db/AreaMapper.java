/*
 * Converts between Area objects and rows of the zone table. toContentValues keys each value by
 * column name. fromCursor reads by position, so it needs a cursor whose columns follow columns
 * exactly. Neither method writes the row id _ID.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Area;

/** Row mapping of the xxarea table (goods zones) to {@link Area}. */
public final class AreaMapper implements BaseColumns {
    /**
     * Eleven data columns follow _ID. fromCursor's indexes 1 to 11 track this order, for example
     * sort at 9 and drop_sort at 11.
     */
    public static final String[] columns = new String[]{
            _ID,
            "area_id",
            "area_name",
            "area_figure",
            "area_label",
            "area_state",
            "browse_vol",
            "area_addtime",
            "area_edittime",
            "sort",
            "top",
            "drop_sort",
    };

    public static ContentValues toContentValues(Area area) {
        ContentValues values = new ContentValues();
        values.put("area_id", area.areaId);
        values.put("area_name", area.areaName);
        values.put("area_figure", area.areaFigure);
        values.put("area_label", area.areaLabel);
        values.put("area_state", area.areaState);
        values.put("browse_vol", area.browseVol);
        values.put("area_addtime", area.areaAddtime);
        values.put("area_edittime", area.areaEdittime);
        values.put("sort", area.sort);
        values.put("top", area.top);
        // The column name drop_sort differs from the field name drop, and both directions must use
        // the column name.
        values.put("drop_sort", area.drop);
        return values;
    }

    /** Reads by position in columns (index 0, _ID, is skipped). */
    public static Area fromCursor(Cursor c) {
        Area area = new Area();
        area.areaId = c.getInt(1);
        area.areaName = c.getString(2);
        area.areaFigure = c.getString(3);
        area.areaLabel = c.getString(4);
        area.areaState = c.getInt(5);
        area.browseVol = c.getInt(6);
        area.areaAddtime = c.getInt(7);
        area.areaEdittime = c.getInt(8);
        // sort and top are read as doubles, unlike the int columns around them.
        area.sort = c.getDouble(9);
        area.top = c.getDouble(10);
        area.drop = c.getInt(11);
        return area;
    }
}
