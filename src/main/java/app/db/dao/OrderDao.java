/*
 * Reads and writes rows of the xxorder SQLite table through the read and write databases supplied
 * by BaseDao, and maps rows to Order objects with OrderTable. List and count queries start from an
 * order_state condition. Some requested states are remapped to courier conditions on state 7. The
 * selection is then passed through buildWhere, which appends date, keyword, delivery and payment
 * filters from a ConfigBundle. Paged lists turn a 1-based page and a size into an SQLite
 * "offset,count" limit. Writes target rows by order_id; saveOrders and deleteOrders run their
 * whole batch in one transaction, and saveOrders inserts a full row when an update matches
 * nothing.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.model2.ConfigBundle;
import app.model2.Order;

import app.store.db.OrderTable;

import app.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责数据库xxorder表相关操作
 *
 */
public class OrderDao extends BaseDao {

	private static OrderDao instance;
	public OrderDao() {
		super("xxorder");
	}

	/**
	 * Lazily creates one shared instance; synchronized so that two threads calling at once cannot
	 * each construct one.
	 */
	public static synchronized OrderDao getInstance() {
		if (instance == null) {
			instance = new OrderDao();
		}
		return instance;
	}

	/**
	 * Filter dates must look like year-month-day joined by dashes. They are parsed in the device's
	 * default time zone, so a day starts at local midnight. SimpleDateFormat is not thread-safe and the
	 * lists load on AsyncTask threads while the badges count on the main thread, so buildWhere is
	 * synchronized.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * 给sql追加where
	 * @param sql
	 * @param configBundle
	 * @return
	 */
	private synchronized String buildWhere(String sql, ConfigBundle configBundle) {
		// A null bundle returns sql unchanged. Each filter is appended with a leading " and ", so
		// sql must already hold a condition. Callers wrap their or-groups in parentheses so that
		// the appended terms apply to the whole group, not only to its last branch.
		if (configBundle != null) {
			// Both dates share one try, so a start date that fails to parse also skips the end
			// date; the keyword, delivery and pay filters below still apply.
			try{
				//开始时间
				if (!TextUtils.isEmpty(configBundle.getStartDate())){
					Date date = dateFormat.parse(configBundle.getStartDate());
					// create_time is compared in seconds, so the parsed millisecond value is
					// divided by 1000.
					sql += " and create_time >= " + date.getTime() / 1000;
				}
				//结束时间
				if (!TextUtils.isEmpty(configBundle.getEndDate())){
					Date date = dateFormat.parse(configBundle.getEndDate());
					// Adding 86400 seconds (one day) makes the end date inclusive: a row created
					// at any time on that local day, up to and including the following midnight,
					// still matches.
					sql += " and create_time <= " + (date.getTime() / 1000 + 86400);
				}
			}catch(ParseException e) {
				e.printStackTrace();
			}
			//查询条件
			if (!TextUtils.isEmpty(configBundle.getKeyword())){
				// getSearchField must not be null whenever a keyword is given. "0" searches order_id
				// and "1" to "5" the columns below. Any other value adds no condition.
				if (!configBundle.getSearchField().equalsIgnoreCase("0")){
					if (configBundle.getSearchField().equalsIgnoreCase("1")) { //单号
						// The keyword is concatenated into the SQL rather than bound to a ?, so it
						// is quoted with sqlEscapeString. This keeps the only ? for the order
						// state.
						sql += " and waybill_num = " + DatabaseUtils.sqlEscapeString(configBundle.getKeyword());
					} else if (configBundle.getSearchField().equalsIgnoreCase("2")) {//买家
						sql += " and member_name = " + DatabaseUtils.sqlEscapeString(configBundle.getKeyword());
					} else if (configBundle.getSearchField().equalsIgnoreCase("3")) { //收件人
						sql += " and order_membername = " + DatabaseUtils.sqlEscapeString(configBundle.getKeyword());
					} else if (configBundle.getSearchField().equalsIgnoreCase("4")) { //手机号
						sql += " and order_membertel = " + DatabaseUtils.sqlEscapeString(configBundle.getKeyword());
					} else if (configBundle.getSearchField().equalsIgnoreCase("5")) { //地址
						// Substring match on address. Only quotes are escaped, so % and _ typed in
						// the keyword also act as wildcards.
						sql += " and address like " + DatabaseUtils.sqlEscapeString("%" + configBundle.getKeyword() + "%");
					}
				} else {
					// order_id is numeric, so the quoted keyword is cast before the comparison.
					sql += " and order_id = CAST(" + DatabaseUtils.sqlEscapeString(configBundle.getKeyword()) + " AS NUMERIC)";
				}
			}

			if (!TextUtils.isEmpty(configBundle.getDeliveryMode())) {
				//不等于0为自提
				if (configBundle.getDeliveryMode().equalsIgnoreCase("2")) {
					sql += " and get_to_store != 0";
				} else {
					sql += " and get_to_store = 0";
				}
			}

			if (!TextUtils.isEmpty(configBundle.getPayMode())) {
				// As with order_id, the text is quoted and then cast, so it compares as a number
				// against pay_type.
				sql += " and pay_type = CAST(" + DatabaseUtils.sqlEscapeString(configBundle.getPayMode()) + " AS NUMERIC)";
			}

		}
		return sql;
	}

	/**
	 * 统计满足条件的行数
	 * @param orderState
	 * @param configBundle 筛选条件
	 * @return
	 */
	public int countFiltered(int orderState, ConfigBundle configBundle) {
		List<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadDatabase();
		String sql = null;
		String selection = null;
		String[] selectionArgs = new String[1];
		// -1 counts every row: there is no selection and no argument, and the bundle's filters are
		// not applied. In both branches, sql holds only the ORDER BY clause, which does not change
		// the count.
		if (orderState == -1) {
			sql = "create_time desc";
			selection = null;
			selectionArgs = null;
		} else {
			selection = "order_state=?";
			// This state-2 selection matches the one in listOrdersByDelivery, so the count agrees
			// with the rows that method lists.
			if(orderState == 2){
				//外卖状态为订单已发货时，显示订单已发货, 已发货并且不是外卖, 已发货是外卖并且外卖状态为外卖员已取货
				selection = "(order_state=? or (order_state=7 and is_courier = 0) or (order_state=7 and is_courier = 1 and courier_state = 2))";
			}else if(orderState == 1){
			}else if(orderState == 3) {
				// A request for 3 is remapped: it counts only courier orders in state 7 whose
				// courier_state is not 2. State 1 and any other state keep the plain order_state
				// match.
				orderState = 7;
				selection = "order_state=? and is_courier = 1 and courier_state != 2";
			}
			sql = "create_time desc";
			selection = buildWhere(selection, configBundle);
			// The argument is built after the remap above, so a call with 3 binds "7".
			selectionArgs = new String[]{String.valueOf(orderState)};

		}
		// All matching rows are queried with every column and counted with getCount; only the
		// count is kept.
		Cursor c = db.query("xxorder", OrderTable.columns, selection, selectionArgs, null, null, sql);

		int counts = 0;
		if (c != null) {
			counts = c.getCount();
			c.close();
		}
		return counts;
	}

	/**
	 * 统计买家购物的数量
	 * @param buyerId
	 * @return
	 */
	public int countByBuyer(String buyerId) {
		SQLiteDatabase db = this.getReadDatabase();
		// Counts every order of one buyer, with no state or bundle filter.
		Cursor c = db.query("xxorder", OrderTable.columns, "buyer_id=?",
				new String[] {buyerId}, null, null, "create_time desc");

		int counts = 0;
		if (c != null) {
			counts = c.getCount();
			c.close();
		}
		return counts;
	}

	/**
	 * 获取指定order_id的订单
	 * @param orderId
	 * @return
	 */
	public Order getOrder(int orderId) {
		// Starts from an empty Order, so an unknown id returns that empty object rather than null.
		Order order = new Order();
		SQLiteDatabase db = this.getReadDatabase();
		// All columns are read. If several rows share the id, the one with the highest top comes
		// first and is returned.
		Cursor c = db.query("xxorder", null, "order_id=?", new String[] { String.valueOf(orderId) },
				null, null, " top DESC");

		if (c.moveToNext()) {
			order = OrderTable.fromCursor(c);
		}
		c.close();
		return order;
	}

	/**
	 * 按配送时间排序
	 * @param orderState
	 * @param page
	 * @param size
	 * @return
	 */
	public List<Order> listOrdersByDelivery(int orderState, int page, int size,ConfigBundle configBundle) {
		List<Order> orders = new ArrayList<Order>();
		SQLiteDatabase db = this.getReadDatabase();
		String sql = "delivery_time desc";
		// page is 1-based and the limit uses SQLite's "offset,count" form: page 3 with size 20
		// gives "40,20", which is rows 41 to 60.
		String limit = (page-1) * size + "," + size;
		//外卖状态为订单已发货时，显示订单已发货, 已发货并且不是外卖, 已发货是外卖并且外卖状态为外卖员已取货
		String selection = "(order_state=? or (order_state=7 and is_courier = 0) or (order_state=7 and is_courier = 1 and courier_state = 2))";
		String[] selectionArgs = new String[]{String.valueOf(orderState)};
		selection = buildWhere(selection,configBundle);
		Cursor c = db.query("xxorder", OrderTable.columns, selection, selectionArgs, null, null,
				sql,limit);
		if (c != null) {
			while(c.moveToNext()) {
				orders.add(OrderTable.fromCursor(c));
			}
			c.close();
		}

		return orders;
	}

	/**
	 * 按接单时间排序
	 * @param orderState
	 * @param page
	 * @param size
	 * @param isCourier true 后台外卖员抢的单
	 * @return
	 */
	public List<Order> listOrdersSorted(int orderState, int page, int size,boolean isCourier, ConfigBundle configBundle) {
		List<Order> orders = new ArrayList<Order>();
		SQLiteDatabase db = this.getReadDatabase();
		// Sorts by top ascending, since no direction is given for it, then by jiedan_time
		// descending among rows with equal top.
		String sql = "top," + "jiedan_time" + " desc";
		String limit = (page-1) * size + "," + size;
		String selection = null;
		selection = "order_state=?";
		// In the courier case the bound state becomes 7, and only courier orders not yet at
		// courier_state 2 are listed; every other call matches order_state exactly.
		if (orderState == 1 && isCourier){//对于已接单的外卖，查询外卖员已抢单但不是已配送状态的订单
			orderState = 7;
			selection = "order_state=? and is_courier = 1 and courier_state != 2";
		}
		selection = buildWhere(selection,configBundle);
		// The argument is built after the remap, so it carries 7 in the courier case.
		String[] selectionArgs = new String[]{String.valueOf(orderState)};

		Cursor c = db.query("xxorder", OrderTable.columns, selection, selectionArgs, null, null,
				sql,limit);
		if (c != null) {
			while(c.moveToNext()) {
				orders.add(OrderTable.fromCursor(c));
			}
			c.close();
		}

		return orders;
	}

	/**
	 * 查询订单，同时查询订单中的图片
	 * @param orderState
	 * @param buyerId
	 * @return
	 */
	public List<Order> listOrdersWithFigures(int orderState, String buyerId) {
		List<Order> orders = new ArrayList<Order>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c  = null;
		// -1 lists one buyer's orders in any state. Any other value lists that state for all
		// buyers and ignores buyerId. Neither branch has a limit, and the newest created orders
		// come first.
		if (orderState == -1) {
			c = db.query("xxorder", OrderTable.columns, "buyer_id=?",
					new String[] { buyerId }, null, null,
					"create_time desc");
		} else {
			c = db.query("xxorder", OrderTable.columns, "order_state=?",
					new String[] { String.valueOf(orderState) }, null, null, "create_time desc");
		}
		if (c != null) {
			while(c.moveToNext()) {
				Order order = OrderTable.fromCursor(c);

				// Runs one xxgoods query per entry of order.goods, keyed by that entry's a value.
				for(int i = 0; i < order.goods.size(); i++) {
					// goods_figure is read as a JSON array of objects, each with a url string. The
					// first matching goods row is used; when there is none, figure stays empty.
					Cursor c2 = db.query("xxgoods", new String[] {"goods_figure"},
							"goods_id=?", new String[] {String.valueOf(order.goods.get(i).goodsId)}, null, null, null, null);
					String figure = "";
					Log.v("", "");
					if (c2 != null && c2.moveToFirst()) {
						Log.v("", "");
						figure = c2.getString(c2.getColumnIndex(("goods_figure")));
					}
					if (c2 != null) {
						c2.close();
					}
					Log.v("", "");
					// The try is inside the loop, so a malformed figure for one entry is logged
					// and leaves that entry's goodsFigureUrls untouched, while later entries are
					// still processed.
					try {
						if (figure == null || TextUtils.isEmpty(figure)) {
							figure = "";
						}
						JSONArray jFigures = new JSONArray(figure);
						int len = jFigures.length();
						List<String> urls = null;
						if (len > 0) {
							urls = new ArrayList<String>();
						} else {
							// An empty array leaves goodsFigureUrls unchanged and moves on to the next entry.
							continue;
						}
						for(int j = 0; j < len; j++) {
							JSONObject jFigure = jFigures.getJSONObject(j);
							urls.add(jFigure.getString("url"));
						}
						if (urls != null) {
							// The list is replaced only when at least one url was read. For
							// example, an array of two objects yields a two-element list in array
							// order.
							order.goods.get(i).goodsFigureUrls = urls;
						}
					}catch(JSONException e) {
						LogUtil.errorAndRecord("SQLBUG--->","getOrders "+e.getMessage());
						e.printStackTrace();
					}
				}
				
				orders.add(order);
			}
			c.close();
		}
		return orders;
	}

	/**
	 * 置顶订单
	 * @param orderId
	 * @param top
	 */
	public void setTop(int orderId, int top) {
		SQLiteDatabase db = this.getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("top", top);
		// An unknown id updates no rows, and nothing reports it.
		db.update("xxorder", values, "order_id=?", new String[] { String.valueOf(orderId) });
	}

	public void updateState(int orderId, int time, int state) {
		SQLiteDatabase db = this.getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("order_state", state);
		// The state picks which timestamp column gets time: 1 sets jiedan_time, 2 and 7 set
		// delivery_time, and 3 sets close_time. Any other state updates only order_state.
		switch(state){
			case 1:
				values.put("jiedan_time", time);
				break;
			case 2:
				values.put("delivery_time", time);
				break;
			case 7:
				values.put("delivery_time", time);
				break;
			case 3:
				values.put("close_time", time);
				break;
		}
		db.update("xxorder", values, "order_id=?", new String[] { String.valueOf(orderId) });
	}

	/**
	 * 更新订单状态
	 * @param orderId
	 * @param time
	 * @param state
	 * @param mIsCourier  是否外卖员配送
	 */
	public void updateStateCourier(int orderId, int time, int state,String mIsCourier) {
		SQLiteDatabase db = this.getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("order_state", state);
		// Uses the same state-to-column mapping as updateState; only state 7 also stores the
		// courier flag, as the given string.
		switch(state){
			case 1:
				values.put("jiedan_time", time);
				break;
			case 2:
				values.put("delivery_time", time);
				break;
			case 7:
				values.put("delivery_time", time);
				values.put("is_courier", mIsCourier);
				break;
			case 3:
				values.put("close_time", time);
				break;
		}
		db.update("xxorder", values, "order_id=?", new String[] { String.valueOf(orderId) });
	}

	/**
	 * 取消订单
	 * @param orderId
	 * @param reason
	 * @param time
	 * @param orderState
	 */
	public void closeOrder(int orderId, String reason,int time, int orderState) {
		SQLiteDatabase db = this.getWriteDatabase();
		ContentValues values = new ContentValues();
		// State, reason and close time are written in one update. The state comes from the caller
		// and is not fixed.
		values.put("order_state", orderState);
		values.put("close_reason", reason);
		values.put("close_time", time);
		db.update("xxorder", values, "order_id=?", new String[] { String.valueOf(orderId) });
	}

	/**
	 * 更新订单
	 * @param orders
	 */
	public synchronized void saveOrders(List<Order> orders) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			// Each order is upserted: the update writes a subset of columns, and only when it
			// matches no row is the full row from OrderTable.toContentValues inserted. An
			// exception skips setTransactionSuccessful, so endTransaction rolls back the whole
			// batch; the exception is logged and not rethrown.
			db.beginTransaction();
			for(Order order : orders) {
				ContentValues values = new ContentValues();
				values.put("order_state", order.orderState);
				values.put("close_reason", order.closeReason);
				values.put("delivery_time", order.deliveryTime);
				values.put("jiedan_time", order.acceptTime);
				values.put("close_time", order.closeTime);
				values.put("delivery_time", order.deliveryTime);
				values.put("pay_isfinish", order.payFinished);
				values.put("pay_type",order.payType);
				values.put("order_membername",order.orderMemberName);
				values.put("order_membertel",order.orderMemberTel);
				values.put("address",order.address);
				values.put("totalprice",order.totalPrice);
				values.put("order_content", order.orderContent);
				values.put("gou_type", order.gouType);
				values.put("waybill_num",order.waybillNum);
				values.put("use_platform_coupons",order.usePlatformCoupons);
				values.put("platform_coupons_id",order.platformCouponsId);
				values.put("platform_coupons_money",order.platformCouponsMoney);
				values.put("credits_num",order.creditsNum);
				values.put("credits_exmoney",order.creditsExMoney);
				values.put("platform_credits_num",order.platformCreditsNum);
				values.put("platform_credits_exmoney",order.platformCreditsExMoney);
				values.put("postage",order.postage);
				values.put("cancel_nopay",order.cancelNopay);
				values.put("courier_end_time",order.courierEndTime);
				values.put("courier_id",order.courierId);
				values.put("courier_name",order.courierName);
				values.put("courier_state",order.courierState);
				values.put("courier_create_time",order.courierCreateTime);
				values.put("is_courier",order.isCourier);
				int c = db.update("xxorder", values, "order_id=?",
						new String[]{String.valueOf(order.orderId)});
				// update returns the number of rows changed; 0 means no row has this order_id yet.
				if (c == 0) {
					db.insert("xxorder", null, OrderTable.toContentValues(order));
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->","updateOrder "+e.getMessage());
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
	}


	/**
	 * 更新外卖员订单
	 * @param obj
	 */
	public void updateCourier(JSONObject obj) {
		// Every JSON field, order_id included, is read before update runs. A missing or mistyped
		// key therefore throws JSONException, and nothing is written.
		try {
			SQLiteDatabase db = this.getWriteDatabase();
			ContentValues values = new ContentValues();
			// Recording a courier always sets order_state to 1, whatever the order's current
			// state.
			values.put("order_state", 1);
			values.put("is_courier",obj.getInt("is_courier"));
			values.put("courier_id",obj.getInt("courier_id"));
			values.put("courier_name",obj.getString("courier_name"));
			values.put("courier_create_time",obj.getString("courier_create_time"));
			values.put("courier_state",obj.getString("courier_state"));

			db.update("xxorder", values, "order_id=?",
					new String[]{String.valueOf(obj.getInt("order_id"))});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除订单
	 * @param orderIds
	 */
	public void deleteOrders(String[] orderIds) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			// All deletes run in one transaction. Ids that match no row are passed over, and an
			// exception rolls back every deletion in the batch.
			db.beginTransaction();
			for(int i = 0; i < orderIds.length; i++) {
				db.delete("xxorder", "order_id=?",
						new  String[] { orderIds[i] });
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "deleteOrder "+e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 查询某状态下的订单，最多10条
	 * @param orderState
	 * @return
	 */
	public List<Order> listOrdersByState(int orderState) {
		List<Order> orders = new ArrayList<Order>();
		SQLiteDatabase db = this.getReadDatabase();
		Cursor c = null;
		// -1 returns every order with no limit. Any other state is capped at 10 rows, newest
		// created first.
		if (orderState == -1) {
			c = db.query("xxorder", OrderTable.columns, null, null, null, null,
					"create_time desc");
		} else {
			String selection = "order_state=?";
			// For example, state 3 matches 3, 4, 5 and every state above 7.
			if(orderState==3){
				//不小于该状态，排除状态6和7
				selection = "order_state>=? and order_state!=7 and order_state!=6";
			}else if(orderState == 2){
				//外卖状态为订单已发货时，显示订单已发货, 已发货并且不是外卖, 已发货是外卖并且外卖状态为外卖员已取货
				selection = "order_state=? or (order_state=7 and is_courier = 0) or (order_state=7 and is_courier = 1 and courier_state = 2)";
			}
			String[] selectionArgs = new String[]{String.valueOf(orderState)};
			c = db.query("xxorder", OrderTable.columns, selection, selectionArgs, null, null,
					"create_time desc","10");
		}
		if (c != null) {
			while(c.moveToNext()) {
				orders.add(OrderTable.fromCursor(c));
			}
			c.close();
		}
		return orders;
	}

	/**
	 * 分页查询订单
	 * @param orderState
	 * @param page
	 * @param size
	 * @return
	 */
	public List<Order> listOrdersPaged(int orderState, int page, int size, ConfigBundle configBundle) {
		// Passes isCourier as false, so state 1 is never remapped to the courier case, and rows
		// sort by top and then jiedan_time.
		return this.listOrdersSorted(orderState, page, size,false,configBundle);
	}


	/**
	 * 统计状态为2或3的订单数量
	 * @return
	 */
	public int countUnfinished() {
		int c = 0;
		SQLiteDatabase db = this.getReadDatabase();
		// The two states are bound as strings. Only order_id is selected, because only the row
		// count is used.
		Cursor cursor = db.rawQuery("select order_id from xxorder where order_state =? or order_state=?"
				, new String[]{"2","3"});
		if(cursor!=null){
			c = cursor.getCount();
			cursor.close();
		}
		return c;
	}

	/**
	 * 统计某状态下的订单数量
	 * @param orderState
	 * @return
	 */
	public int countByState(int orderState) {
		// Goes through countFiltered, so states 2 and 3 get the same courier remapping as there. A
		// new ConfigBundle is passed instead of null, so buildWhere applies whatever filters that
		// bundle's values produce.
		return this.countFiltered(orderState, new ConfigBundle());
	}

	/**
	 * Lists one page of orders with an exact order_state match, newest created first. Unlike
	 * listOrdersSorted, there is no courier remapping, and top does not affect the order.
	 */
	public List<Order> listOrdersByCreate(int orderState, int page, int size,ConfigBundle configBundle) {
		List<Order> orders = new ArrayList<Order>();
		SQLiteDatabase db = this.getReadDatabase();
		String sql = "create_time desc";
		String limit = (page-1) * size + "," + size;
		String selection = "order_state=?";
		selection = buildWhere(selection,configBundle);
		String[] selectionArgs = new String[]{String.valueOf(orderState)};

		Cursor c = db.query("xxorder", OrderTable.columns, selection, selectionArgs, null, null,
				sql,limit);
		if (c != null) {
			while(c.moveToNext()) {
				orders.add(OrderTable.fromCursor(c));
			}
			c.close();
		}
		return orders;
	}

	/**
	 * Returns the largest top value, read from the first row after sorting by top descending, or 0
	 * when the table is empty.
	 */
	public int getTopValue(){
		int top = 0;
		SQLiteDatabase db = this.getReadDatabase();
		Cursor c = db.query("xxorder", null, null, null,
				null, null, " top DESC");

		if (c.moveToNext()) {
			top = c.getInt(c.getColumnIndex("top"));
		}
		c.close();
		return top;
	}

}
