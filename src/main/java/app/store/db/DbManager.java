/*
 * Hands out one BizDbHelper per store id from a shared instance and opens that store's database on
 * demand. init must run before getInstance, because the instance and every helper use the context
 * saved there. closeAll closes every cached helper and drops the shared instance, so the next
 * getInstance builds a fresh one.
 */
package app.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 数据库管理类.
 */
public class DbManager {
	private Hashtable<Integer, BizDbHelper> helpers = new Hashtable<Integer, BizDbHelper>();

	private static DbManager sharedInstance;

	private static Context appContext;

	/**
	 * Keeps only the first context passed; later calls are ignored.
	 */
	public static void init(Context context) {
		if (appContext == null) {
			appContext = context;
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static synchronized DbManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new DbManager(appContext);
		}
		return sharedInstance;
	}

	public DbManager(Context context) {
	}

	/**
	 * A negative id gives no helper and is not cached, so each such call tries again and returns
	 * null.
	 */
	private synchronized BizDbHelper getHelper(int storeId) {
		BizDbHelper helper = null;
		if (helpers.containsKey(storeId)) {
			helper = helpers.get(storeId);
		}
		if (helper == null) {
			helper = BizDbHelper.forStoreId(storeId, appContext);
			if (helper != null) {
				helpers.put(storeId, helper);
			}
		}
		return helper;
	}

	public SQLiteDatabase getDatabase(int storeId, boolean forWrite) {
		SQLiteOpenHelper helper = getHelper(storeId);
		if (helper == null) {
			return null;
		}
		SQLiteDatabase database = null;
		try {
			if (forWrite) {
				database = helper.getWritableDatabase();
			} else {
				database = helper.getReadableDatabase();
			}
		} catch (Exception e) {
			// Any open failure, including the error onCreate rethrows, yields null instead of an
			// exception.
			e.printStackTrace();
		}
		return database;
	}

	public synchronized void closeAll() {
		if (sharedInstance != null) {
			sharedInstance = null;
		}
		Iterator<Entry<Integer, BizDbHelper>> iterator = helpers.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, BizDbHelper> entry = iterator.next();
			entry.getValue().close();
		}
		helpers.clear();
	}
}
