package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.AdFlow;

/** Row mapping of the adflow table (ad commission flow) to {@link AdFlow}. */
public final class AdFlowMapper implements BaseColumns {
    public static final String[] columns = new String[]{
            _ID,
            "flow_id",
            "ad_id",
            "ad_store_id",
            "ad_store_name",
            "flow_store_id",
            "flow_store_name",
            "user_id",
            "user_account",
            "time",
            "commission",
            "percent",
            "outlay",
            "state",
            "source",
            "type",
            "remarks",
    };

    public static ContentValues toContentValues(AdFlow flow) {
        ContentValues values = new ContentValues();
        values.put("flow_id", flow.flowId);
        values.put("ad_id", flow.adId);
        values.put("ad_store_id", flow.adStoreId);
        values.put("ad_store_name", flow.adStoreName);
        values.put("flow_store_id", flow.flowStoreId);
        values.put("flow_store_name", flow.flowStoreName);
        values.put("user_id", flow.userId);
        values.put("user_account", flow.userAccount);
        values.put("time", flow.time);
        values.put("commission", flow.commission);
        values.put("percent", flow.percent);
        values.put("outlay", flow.outlay);
        values.put("state", flow.state);
        values.put("source", flow.source);
        values.put("type", flow.type);
        values.put("remarks", flow.remarks);
        return values;
    }

    /** Reads by position in columns (index 0, _ID, is skipped). */
    public static AdFlow fromCursor(Cursor c) {
        AdFlow flow = new AdFlow();
        flow.flowId = c.getInt(1);
        flow.adId = c.getInt(2);
        flow.adStoreId = c.getInt(3);
        flow.adStoreName = c.getString(4);
        flow.flowStoreId = c.getInt(5);
        flow.flowStoreName = c.getString(6);
        flow.userId = c.getInt(7);
        flow.userAccount = c.getString(8);
        flow.time = c.getInt(9);
        flow.commission = c.getDouble(10);
        flow.percent = c.getDouble(11);
        flow.outlay = c.getDouble(12);
        flow.state = c.getInt(13);
        flow.source = c.getInt(14);
        flow.type = c.getInt(15);
        flow.remarks = c.getString(16);
        return flow;
    }
}
