/*
 * Keeps one SQLite helper per signed-in user, and each user has a separate database file holding
 * the roster, message, muc_group and muc_user tables. getInstance reads the username from
 * AppSettings. It reuses the helper while that user stays the same; otherwise it closes the old
 * helper and builds one for the new user's file. getSQLiteDatabase hands out the writable handle
 * and reopens it if it was closed.
 */
package com.obnovia.srv.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.util.LogUtil;

import com.obnovia.srv.im.settings.AppSettings;

public class MessageDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * The helper for the user in userKey; null after closeDatabase.
     */
    private static MessageDatabaseHelper instance = null;
    /**
     * Used by getInstance when it is passed a null context; only the first init call that finds it
     * null sets it.
     */
    private static Context appContext = null;


    private static String messageDbPrefix = "xunxinbiz_message";
    

    private static String userKey = null;
    
    /**
     * The constructor reads this, so getInstance sets it first.
     */
    private static String dbName ;
    
    private SQLiteDatabase database = null;
    
    protected MessageDatabaseHelper(Context ctx)
    {
        // Version 1; a higher number makes onUpgrade wipe and rebuild every table.
        super(ctx, dbName, null, 1);
    }
    public static void init(Context ctx)
    {
    	if(appContext == null)
    	{
    		appContext = ctx;
    	}
    }
    private void createTables(SQLiteDatabase db)
    {
    	// A roster insert with an existing jid replaces that row instead of failing.
    	db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE ON CONFLICT REPLACE, alias TEXT, status_message TEXT, full_pym TEXT, head_icon TEXT, roster_group TEXT);");
        db.execSQL("CREATE INDEX idx_roster_alias ON roster (alias)");
        
        // _id here is TEXT, not an auto-incrementing integer like the keys of the other tables.
        db.execSQL("CREATE TABLE message (_id TEXT PRIMARY KEY,date INTEGER,direction INTEGER,jid TEXT,message TEXT,status INTEGER,msg_type INTEGER,dialog_type INTEGER,groupchat_sender TEXT,local_path TEXT,thumb_url TEXT,remote_url TEXT,voice_url TEXT,fail_reason TEXT,file_size INTEGER,voice_length INTEGER,voice_local_path TEXT,external_data TEXT,store_id TEXT,store_name TEXT,sender_name TEXT,sender_type TEXT,pid TEXT);");

        db.execSQL("CREATE TABLE muc_group (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,room_name TEXT,nick_name TEXT);");

		db.execSQL("CREATE TABLE muc_user (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,alias TEXT,room_jid TEXT);");
        
    }
    
    private void setDatabase(SQLiteDatabase database, boolean mandatory) 
    {
        if (this.database == null || !this.database.isOpen()) 
        {
            this.database = database;
        }
    }
    
    // 每个用户使用单独的数据库文件
    public static synchronized MessageDatabaseHelper getInstance(Context ctx)
    {
    	AppSettings.getInstance().reloadPrefs();
        String userName = AppSettings.getInstance().getUsername();
        
        // Without a username no database is opened and callers get null.
        if (TextUtils.isEmpty(userName))
        {
            return null;
        }
        
        if (instance != null) 
        {
			if (!TextUtils.isEmpty(userKey)) {
				// Case is ignored, so "User1" and "USER1" share one instance.
				if (userKey.compareToIgnoreCase(userName) == 0) {
					return instance;
				}
			}
			closeDatabase();
		}
        // Example: "User1" gives userKey "user1" and the file "xunxinbiz_messageuser1.db".
        userKey = userName.toLowerCase();
        dbName = messageDbPrefix 
        		+ userKey + ".db";
        if(ctx == null)
        {
        	ctx = appContext;
        }
        instance = new MessageDatabaseHelper(ctx);
        Log.w("loadDatabase", "userName==" + userName);
        return instance;
    }
    
    public static void closeDatabase()
    {
    	if(instance != null)
    	{
    		if(instance.database != null)
    		{
    			instance.database.close();
    		}
    		instance.close();
    	}
    	// The next getInstance then builds a new helper.
    	instance = null;
    }
    
    public synchronized SQLiteDatabase getSQLiteDatabase() {
    	LogUtil.logWithTag("XunXinBizDatabaseHelper", "打开数据库  getSQLiteDatabase start ");
        // getWritableDatabase runs onCreate or onUpgrade when the file is first opened.
        if (database == null || !database.isOpen()) {
            setDatabase(getWritableDatabase(), false);
        }
        return database;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	LogUtil.infoWithTag("XunXinBizDatabaseHelper", "XunXinBizDatabaseHelper onCreate");
        setDatabase(db, true);
        createTables(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	LogUtil.infoWithTag("XunXinBizDatabaseHelper", "XunXinBizDatabaseHelper onUpgrade: from " + oldVersion
                + " to " + newVersion);
        // An upgrade drops every table before onCreate rebuilds them, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS roster");
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS muc_group");
        db.execSQL("DROP TABLE IF EXISTS muc_user");
        onCreate(db);
    }
}
