/*
 * Base class for the DAOs: stores the table name each subclass passes in and looks up the database
 * for the store id currently set in AppSettings on every call. After a store switch, later calls
 * therefore use that store's database.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.store.db.DbManager;
import com.obnovia.srv.im.settings.AppSettings;

public class BaseDao {
	
	protected String tableName;
	
	protected Context context = null;
	
	public BaseDao(String tableName) {
		this.tableName = tableName;
		this.context = DbManager.getAppContext();
	}
	
	public  SQLiteDatabase getReadDatabase(){
		return DbManager.getInstance().getDatabase(AppSettings.getInstance().getStoreId(), false);
	}
	
	public  synchronized SQLiteDatabase  getWriteDatabase(){
		return DbManager.getInstance().getDatabase(AppSettings.getInstance().getStoreId(), true);
	}
	
}
