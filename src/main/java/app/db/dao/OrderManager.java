/*
 * Reads and writes rows of the unionorder table as one shared instance, using the database handles
 * BaseDao supplies. Queries build a WHERE clause from optional filters and map each row to a
 * UnionOrder by column position. Saves turn a UnionOrder into column values and update by
 * unionorder_id, inserting when no row matched. Every method catches database errors, logs them,
 * and answers with an empty list or false instead of throwing.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.UnionOrder;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/** The unionorder table: orders taken for allied stores. */
public class OrderManager extends BaseDao {

    /**
     * Created lazily by getInstance; the constructor stays public, so other instances can still be
     * made.
     */
    private static OrderManager instance;

    /**
     * fromCursor reads by position, so this order must match its indexes 0 to 17. toContentValues
     * writes by name, so it must use these same column names.
     */
    private static final String[] COLUMNS = {"unionorder_id", "order_id", "order_state", "create_time", "jiedan_time",
            "delivery_time", "cancel_time", "close_time", "buyer_id", "cancel_reason", "totalprice", "order_content",
            "storeid", "agent_storeid", "agent_owner", "agent_storetel", "unionorder_state", "agent_storename"};

    public OrderManager() {
        super("unionorder");
    }

    /**
     * synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /** Orders whose order_state is state (-1 = all), newest first. */
    public List<UnionOrder> getOrdersByState(int state) {
        // A store of -1 adds no agent_storeid filter.
        return queryOrders(state, -1);
    }

    /** Orders in state (-1 = any) for the allied store agentStoreId (-1 = any), newest first. */
    public List<UnionOrder> queryOrders(int state, int agentStoreId) {
        List<UnionOrder> list = new ArrayList<UnionOrder>();
        // Starting from 1=1 lets each filter be appended as " and ..." whatever came before; e.g.
        // state 2 with store -1 gives "1=1 and order_state=?" with args ["2"].
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<String>();
        // Values go in as bound ? arguments, added in the same order as their placeholders.
        if (state != -1) {
            where.append(" and order_state=?");
            args.add(String.valueOf(state));
        }
        if (agentStoreId != -1) {
            where.append(" and agent_storeid=?");
            args.add(String.valueOf(agentStoreId));
        }
        Cursor c = null;
        try {
            c = getReadDatabase().query(tableName, COLUMNS, where.toString(), args.toArray(new String[0]),
                    null, null, "create_time desc");
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the list, so callers get a partial or empty
            // list, never an exception.
            LogUtil.errorAndRecord("SQLBUG--->", "unionorder query " + e.getMessage());
        } finally {
            // c is still null when the query itself threw, hence the check before closing.
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /** Saves the order (by its unionorder id): updated when stored, inserted otherwise. */
    public boolean updateOrder(UnionOrder order) {
        if (order == null) {
            return false;
        }
        try {
            SQLiteDatabase db = getWriteDatabase();
            ContentValues values = toContentValues(order);
            // Update comes first: rows is the count matched, which is 0 when this unionorder_id is
            // not stored yet.
            int rows = db.update(tableName, values, "unionorder_id=?", new String[]{String.valueOf(order.id)});
            if (rows < 1) {
                // insert returns the new row id, or -1 on failure, which gives false.
                return db.insert(tableName, null, values) >= 0;
            }
            return true;
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "unionorder update " + e.getMessage());
            return false;
        }
    }

    public boolean deleteOrder(String id) {
        try {
            // Returns true even when no row had that id; only a thrown error gives false.
            getWriteDatabase().delete(tableName, "unionorder_id=?", new String[]{id});
            return true;
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "unionorder delete " + e.getMessage());
            return false;
        }
    }

    private static ContentValues toContentValues(UnionOrder o) {
        ContentValues v = new ContentValues();
        v.put("unionorder_id", o.id);
        v.put("order_id", o.orderId);
        v.put("order_state", o.orderState);
        v.put("create_time", o.createTime);
        // Column jiedan_time is filled from takeTime, and fromCursor reads it back into takeTime.
        v.put("jiedan_time", o.takeTime);
        v.put("delivery_time", o.deliveryTime);
        v.put("cancel_time", o.cancelTime);
        v.put("close_time", o.closeTime);
        v.put("buyer_id", o.buyerId);
        v.put("cancel_reason", o.cancelReason);
        v.put("totalprice", o.totalPrice);
        v.put("order_content", o.orderContent);
        v.put("storeid", o.storeId);
        v.put("agent_storeid", o.agentStoreId);
        v.put("agent_owner", o.agentOwner);
        v.put("agent_storetel", o.agentStoreTel);
        v.put("unionorder_state", o.unionorderState);
        v.put("agent_storename", o.agentStoreName);
        return v;
    }

    private static UnionOrder fromCursor(Cursor c) {
        UnionOrder o = new UnionOrder();
        // Each index is the column's position in COLUMNS; e.g. 11 is order_content.
        o.id = c.getInt(0);
        o.orderId = c.getInt(1);
        o.orderState = c.getInt(2);
        o.createTime = c.getInt(3);
        o.takeTime = c.getInt(4);
        o.deliveryTime = c.getInt(5);
        o.cancelTime = c.getInt(6);
        o.closeTime = c.getInt(7);
        o.buyerId = c.getInt(8);
        o.cancelReason = c.getString(9);
        o.totalPrice = c.getDouble(10);
        o.setOrderContent(c.getString(11));
        o.storeId = c.getInt(12);
        o.agentStoreId = c.getInt(13);
        o.agentOwner = c.getString(14);
        o.agentStoreTel = c.getString(15);
        o.unionorderState = c.getInt(16);
        o.agentStoreName = c.getString(17);
        return o;
    }
}
