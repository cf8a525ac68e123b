/*
 * Exposes the IM SQLite tables (roster, message, muc_group, muc_user) through a content provider.
 * URI_MATCHER maps each path under the authority to an int code, and delete, insert, query and
 * update switch on that code to pick a table; item URIs add an _id filter taken from the second
 * path segment. Each of these methods, and applyBatch, gets the database through getDatabase and
 * returns null or 0 when the helper gives none. Successful writes call notifyChange on a contract
 * URI, and query registers its cursor for notifications on the requested URI. Three reads (dialog
 * list, messages with sender info, group members) use hand-written join SQL instead of the query
 * builder.
 */
package com.obnovia.srv.im.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.util.LogUtil;

import com.obnovia.srv.im.db.MessageContract;
import com.obnovia.srv.im.db.MessageDatabaseHelper;
import com.obnovia.srv.im.db.MucGroupContract;
import com.obnovia.srv.im.db.MucUserContract;
import com.obnovia.srv.im.db.RosterContract;

import java.util.ArrayList;

/**
 * 表述：消息RESTfull接口实现.
 * <p>
 *      负责所有消息相关（如聊天内容等）的RESTfull接口实现。
 * </p>
 */
public class IMProvider extends ContentProvider {

    private static final String TAG = "IMProvider";

    /**
     * Uses the same authority string that URI_MATCHER registers, so paths appended to it, such as
     * "message/5", resolve to the codes below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.obnovia.srv.im.qqcg.provider.IM");

    private static final UriMatcher URI_MATCHER;

    private static final int ROSTER_COLLECTION = 1;

    private static final int ROSTER_ITEM = 2;

    private static final int MESSAGE_COLLECTION = 3;

    private static final int MESSAGE_ITEM = 4;
    
    /**
     * 对话列表
     */
    private static final int DIALOG_LIST = 105;
    
    /**
     * groupChatRoom列表
     */
    private static final int MUC_GROUP_COLLECTION = 6;
    
    /**
     * 添加groupChatRoom（已存在则不添加）
     */
    private static final int ADD_MUC_GROUP_ONCE = 7;
    
    /**
     * groupChatRoom成员列表
     */
    private static final int MUC_USER_COLLECTION = 8;
    
    /**
     * with sender info
     */
    private static final int MESSAGE_ITEM_WS = 201;
    
    /**
     * with member info
     */
    private static final int GROUP_MEMBER_QUERY = 301;

    static {
        // -1 is the code returned for unmatched URIs. It falls to each switch's default: delete
        // and query throw IllegalArgumentException, update throws UnsupportedOperationException,
        // and insert returns null.
        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "roster", ROSTER_COLLECTION);
        // "#" matches only a numeric segment, so "roster/12" maps to ROSTER_ITEM. Segment index 1
        // ("12") is the id that delete, query and update read.
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "roster/#", ROSTER_ITEM);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "message", MESSAGE_COLLECTION);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "message/#", MESSAGE_ITEM);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "dialogList", DIALOG_LIST);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "muc_group", MUC_GROUP_COLLECTION);
        // Callers must use this path string exactly as written to reach ADD_MUC_GROUP_ONCE, which
        // only insert handles.
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "ADD_MUC_GROUP_ONNO", ADD_MUC_GROUP_ONCE);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "muc_user", MUC_USER_COLLECTION);
        // MESSAGE_ITEM_WS, GROUP_MEMBER_QUERY and DIALOG_LIST are read-only codes. Only query
        // handles them, and the write methods reject or ignore them.
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "msgWithSenderInfo", MESSAGE_ITEM_WS);
        URI_MATCHER.addURI("com.obnovia.srv.im.qqcg.provider.IM", "groupMember", GROUP_MEMBER_QUERY);
    }

    /**
     * 获取消息数据库
     * @return SQLiteDatabase
     */
    private SQLiteDatabase getDatabase() {
	  // The helper is a singleton keyed on the provider's context. A null helper yields null,
	  // which every caller treats as "no database".
	  MessageDatabaseHelper messageDBHelper = MessageDatabaseHelper.getInstance(getContext());
	  if (messageDBHelper == null) {
	     return null;
	  }
	     
	  SQLiteDatabase db = messageDBHelper.getSQLiteDatabase();
	  // A null or closed database is logged, but the value is still returned. A closed instance is
	  // therefore non-null to callers, and only update's MESSAGE_COLLECTION branch checks isOpen
	  // again.
	  if (db == null || !db.isOpen()) {
	      LogUtil.logWithTag(TAG, "\u6253\u5f00\u6570\u636e\u5e93\u5931\u8d25");
		  return db;
	  }
	
	  return db;
   }
    
    /*
     * (non-Javadoc)
     * 说明：根据传入的操作序列按顺序执行操作
     * @param operations
     * @return
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
  	  SQLiteDatabase db = getDatabase();
  	  if (db == null) {
  	      return null;
  	  }
  	  
  	  // super.applyBatch runs each operation through this provider's insert, update or delete. If
  	  // any of them throws, setTransactionSuccessful is skipped, endTransaction in the finally
  	  // block rolls back, and the exception propagates to the caller.
  	  db.beginTransaction();
  	  try {
  		ContentProviderResult[] result = super.applyBatch(operations);
  		db.setTransactionSuccessful();
  		return result;
  	  } finally {
  		db.endTransaction();
  	  }
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
  	 SQLiteDatabase db = getDatabase();
  	 if (db == null) {
  	   return 0;
  	 }
  	  
     int count = 0;
  	 // The matched code selects the table. Any code not listed below, including DIALOG_LIST and
  	 // ADD_MUC_GROUP_ONCE, reaches the default and throws.
  	 int matchedNum = URI_MATCHER.match(uri);
  	 switch (matchedNum) {
	 	  case ROSTER_COLLECTION: {
	  	 	 count = db.delete("roster", selection, selectionArgs);
	  	 	 // Nothing was removed, so the method returns 0 without notifying observers.
	  	 	 if (count <= 0) {
	  	 		return count;
	  	 	 }
	  	 	 
	  	 	 // For collection deletes, the notified URI appends the deleted row count rather than
	  	 	 // a row id. For example, removing 3 rows notifies the roster contract URI with "/3"
	  	 	 // appended.
	  	 	 final Uri changedUri = ContentUris.withAppendedId(RosterContract.CONTENT_URI, count);
	  	 	 getContext().getContentResolver().notifyChange(changedUri, null);
	  	 	 break;
  	 	  }
	  	 	 
	  	  case ROSTER_ITEM: {
	  		 // The id is combined with any caller selection. For "roster/7" and selection "jid=?",
	  		 // the where clause becomes "_id=7 AND (jid=?)". The parentheses keep an OR inside the
	  		 // selection bound by the id filter.
	  		 final String id = uri.getPathSegments().get(1);
	  		 count = db.delete("roster", 
	  				 		   TextUtils.isEmpty(selection) ? "_id=" + id : "_id=" + id + " AND (" + selection + ")", 
	  				 		   selectionArgs);
	  		 if (count <= 0) {
	  			return count;
	  		 }
	  	 	 
	  		 // Item deletes notify the contract URI with the actual row id, e.g. ".../7".
	  		 final Uri changedUri = ContentUris.withAppendedId(RosterContract.CONTENT_URI, Long.parseLong(id));
	  		 getContext().getContentResolver().notifyChange(changedUri, null);
	  		 break;
	  	   }
	  	 	
	  	  case MESSAGE_ITEM: {
	  		 final String id = uri.getPathSegments().get(1);
	  		 count = db.delete("message", 
	  				 		   TextUtils.isEmpty(selection) ? "_id=" + id : "_id=" + id + " AND (" + selection + ")", 
	  				 		   selectionArgs);
	  		 if (count <= 0) {
	  			return count;
	  		 }
	  		 	
	  		 final Uri changedUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, Long.parseLong(id));
	  		 getContext().getContentResolver().notifyChange(changedUri, null);
	  		 break;
	  	  }
	  	 	
	  	 case MESSAGE_COLLECTION: {
	  		 count = db.delete("message", selection, selectionArgs);
	  		 if (count <= 0) {
	  			return count;
	  		 }
	  		 	
	  		 final Uri changedUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, count);
	  		 getContext().getContentResolver().notifyChange(changedUri, null);
	  		 break;
	  	 }
	  	 	
	  	 case MUC_GROUP_COLLECTION: {
		  	 count = db.delete("muc_group", selection, selectionArgs);
		  	 if (count <= 0) {
		  		return count;
		  	 }
		  	 	
		  	 final Uri changedUri = ContentUris.withAppendedId(MucGroupContract.CONTENT_URI, count);
		  	 getContext().getContentResolver().notifyChange(changedUri, null);
		  	 break;
		  }
	  	 	
	  	 case MUC_USER_COLLECTION: {
		  	 count = db.delete("muc_user", selection, selectionArgs);
		  	 if (count <= 0) {
		  		return count;
		  	 }
		  	 	
		  	 final Uri changedUri = ContentUris.withAppendedId(MucUserContract.CONTENT_URI, count);
		  	 getContext().getContentResolver().notifyChange(changedUri, null);
		  	 break;
		  }
	  	 	
	  	  default: {
	  		 throw new IllegalArgumentException("Cannot delete from uri: " + uri);
	  	  }
  	 }
  	 
  	 return count;
    }
    
    @Override
    public String getType(Uri uri) {
  	 // Only the four roster and message codes have MIME types. Every other code, including the muc
  	 // and join codes, throws.
  	 int matchedNum = URI_MATCHER.match(uri);
  	 switch (matchedNum) {
	 	  case ROSTER_COLLECTION:
	  	 	final String returnUri = "vnd.android.cursor.dir/vnd.XunXinBiz.roster";
	  		return returnUri;
	  		
	  	  case ROSTER_ITEM:
	  		return "vnd.android.cursor.item/vnd.XunXinBiz.roster";
	  		
	  	  case MESSAGE_COLLECTION:
	  		return "vnd.android.cursor.dir/vnd.XunXin.message";
	  		
	  	  case MESSAGE_ITEM:
	  		return "vnd.android.cursor.item/vnd.XunXin.message";
	  		
	  	  default:
	  		throw new IllegalArgumentException("Unknown uri");
	  		
  	 }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
	   Uri resultUri;
	   SQLiteDatabase db = getDatabase();
  	   if (db == null) {
  		  return null;
  	   }
  	  
       long rowId;
  	   int matchedNum = URI_MATCHER.match(uri);
	   switch (matchedNum) {
	 	  case ROSTER_COLLECTION: {
	  	 	 // "jid" is the null-column hack, so an empty ContentValues still inserts a row with
	  	 	 // jid NULL. SQLiteDatabase.insert returns -1 on failure, which maps to a null Uri.
	  	 	 rowId = db.insert("roster", "jid", initialValues);
	  	 	 if (rowId <= -1L) {
	  	 	    return null;
	  	 	 }
	  	 	 	
	  	 	resultUri = ContentUris.withAppendedId(RosterContract.CONTENT_URI, rowId);
	  	 	getContext().getContentResolver().notifyChange(resultUri, null);
	  	 	break;
	 	  }
	  	 	 
	  	  case MESSAGE_COLLECTION: {
	  		 rowId = db.insert("message", "date", initialValues);
	  		 if (rowId <= -1L) {
	  			 return null;
	  		 }
		  	 	
	  		 resultUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, rowId);
	  		 getContext().getContentResolver().notifyChange(resultUri, null);
	  		 break;
	  	  }
	  	 
	  	  case MUC_GROUP_COLLECTION: {
	  		 rowId = db.insert("muc_group", "jid", initialValues);
	  		 if (rowId <= -1L) {
	  			 return null;
	  		 }
		  	 	
	  		 resultUri = ContentUris.withAppendedId(MucGroupContract.CONTENT_URI, rowId);
	  		 getContext().getContentResolver().notifyChange(resultUri, null);
	  		 break;
	  	  }
	  	 
	  	  case ADD_MUC_GROUP_ONCE: {
		  	// 已存在同一jid的群组时不再插入
		  	final String jid = initialValues.getAsString("jid");
		  	// Without a jid in the values the duplicate check is skipped, and an insert is always
		  	// attempted.
		  	if (jid != null) {
		  		Cursor cur = db.rawQuery("select _id from muc_group where jid=?", new String[] {jid});
		  		// Any existing row with the same jid makes insert return null. This is the same
		  		// value an insert failure gives, so callers cannot tell the two cases apart.
		  		if (cur != null && cur.getCount() != 0) {
		  			cur.close();
		  			return null;
		  		}
		  		cur.close();
		  	}
		  	
	  		rowId = db.insert("muc_group", "jid", initialValues);
	  		if (rowId <= -1L) {
	  			 return null;
	  		}
		  	 	
	  		 resultUri = ContentUris.withAppendedId(MucGroupContract.CONTENT_URI, rowId);
	  		 getContext().getContentResolver().notifyChange(resultUri, null);
	  		 break;
	  	  }
	  	 
	  	  case MUC_USER_COLLECTION: {
	  		 rowId = db.insert("muc_user", "jid", initialValues);
	  		 if (rowId <= -1L) {
	  			 return null;
	  		 }
		  	 	
	  		 resultUri = ContentUris.withAppendedId(MucUserContract.CONTENT_URI, rowId);
	  		 getContext().getContentResolver().notifyChange(resultUri, null);
	  		 break;
	  	  }
	  	 
	  	  // Unlike delete, query and update, an unmatched URI here returns null instead of
	  	  // throwing.
	  	  default:
	  		return null;
	   }
	   
	   return resultUri;
    }
    
    /*
     * (non-Javadoc)
     * 说明：方法创建时默认运行的类：便于初始化操作。
     * @return
     */
    @Override
    public boolean onCreate() {
    	return true;
    }
    
    /*
     * (non-Javadoc)
     * 说明：业务查询接口
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
 	  Cursor cur;
 	  SQLiteDatabase db = getDatabase();
	  if (db == null) {
		  return null;
	  }
 	    
	  final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      int matchedNum = URI_MATCHER.match(uri);
      switch (matchedNum) {
      	   case ROSTER_COLLECTION: {
	    	  // The alias main_result lets callers qualify columns in projection or selection as
	    	  // main_result.column.
	    	  queryBuilder.setTables("roster main_result");
	    	  cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    	  break;
	       }
	       
	       case ROSTER_ITEM: {
	    	  queryBuilder.setTables("roster main_result");
	    	  // appendWhere adds "_id=<id>" to the WHERE clause. The builder ANDs it with the
	    	  // caller's selection, e.g. "_id=4 AND (status=?)". The "#" pattern keeps the id
	    	  // numeric.
	    	  queryBuilder.appendWhere("_id=");
	    	  queryBuilder.appendWhere(uri.getPathSegments().get(1));
	    	  cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    	  break;
	       }
	       
	       case MESSAGE_COLLECTION: {
	    	  queryBuilder.setTables("message");
	    	  cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    	  break;
	      }
	      
	       case MESSAGE_ITEM: {
	    	  queryBuilder.setTables("message");
	    	  queryBuilder.appendWhere("_id=");
	    	  queryBuilder.appendWhere(uri.getPathSegments().get(1));
	    	  cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    	  break;
	       }
	       
	       case DIALOG_LIST: {
		        // The subquery keeps the latest date per jid, and that pair is joined back to
		        // message to fetch the newest row of each conversation. If two messages share that
		        // date, both rows appear. roster supplies the head icon, alias comes from
		        // muc_group.room_name when dialog_type is 1 and from roster otherwise, and rows
		        // are ordered newest conversation first. The caller's projection, selection,
		        // arguments and sortOrder are not used.
		        String sql = "select msg1.jid as jid, msg2.dialog_type as dlgType, msg2.msg_type msgType, msg2.message as message, msg2.direction as direction, msg2.date as date, msg2.status as status,msg2.store_id as store_id, msg2.store_name as store_name, msg2.sender_name as sender_name,msg2.sender_type as sender_type, ros.head_icon as headIcon, case when msg2.dialog_type = 1 then mg.room_name else ros.alias end as alias  from (select jid as jid, max(date) as date from message group by jid) msg1 left join message msg2 on msg1.jid = msg2.jid and msg1.date = msg2.date left join roster ros on msg1.jid = ros.jid  left join muc_group mg on msg1.jid = mg.jid  order by msg1.date desc";
		        LogUtil.infoWithTag(TAG, "dialog list sql:" + sql);
				cur = db.rawQuery(sql, null);
				break;
	       }
	       
	       case MUC_GROUP_COLLECTION: {
			   queryBuilder.setTables("muc_group");
			   cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			   break;
	       }
	       
	       case MUC_USER_COLLECTION: {
			   queryBuilder.setTables("muc_user");
			   cur = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			   break;
	       }
	       
	       case MESSAGE_ITEM_WS: {
		        // Returns one conversation, oldest first, so selectionArgs must carry exactly one
		        // value, the jid bound to "msg.jid = ?". For dialog_type 1, roster is joined on
		        // groupchat_sender to get the sender's icon; otherwise it is joined on the
		        // conversation jid. muc_user adds the member alias within that room.
		        String sql = "select msg._id as _id, msg.message as message, msg.msg_type as msg_type, msg.dialog_type as dialog_type, msg.direction as direction, msg.jid as jid, msg.date as date, msg.status as status, msg.groupchat_sender as groupchat_sender, msg.local_path as local_path, msg.thumb_url as thumb_url, msg.remote_url as remote_url," 
		        		+ "msg.voice_url as voice_url, msg.file_size as file_size, msg.voice_length as voice_length, msg.fail_reason as fail_reason," 
		        		+ "msg.voice_local_path as voice_local_path,  msg.external_data as external_data," 
		        		+ "msg.store_id as store_id, msg.store_name as store_name, msg.sender_name as sender_name, msg.sender_type as sender_type, ros.head_icon as head_icon, mu.alias as alias" 
		        		+ " from message msg left join roster ros on case when msg.dialog_type = 1 then msg.groupchat_sender = ros.jid else msg.jid = ros.jid end left join muc_user mu on mu.room_jid = msg.jid and mu.jid = msg.groupchat_sender"
		        		+ " where msg.jid = ? order by msg.date asc";
		        LogUtil.infoWithTag(TAG, "messages with sender info sql:" + sql);
				cur = db.rawQuery(sql, selectionArgs);
				break;
	       }
	       
	       case GROUP_MEMBER_QUERY: {
		        String sql = "select mu.jid as jid, mu.alias as alias, ros.head_icon as head_icon from muc_user mu left join roster ros on mu.jid = ros.jid where mu.room_jid = ?";
		        LogUtil.infoWithTag(TAG, "messages with sender info sql:" + sql);
				// Only selectionArgs[0], the room jid, is bound. A null or empty array throws
				// before the query runs, and extra entries are ignored.
				cur = db.rawQuery(sql, new String[] {String.valueOf(selectionArgs[0])});
				break;
	       }
	       
	       default: {
				throw new IllegalArgumentException("Unknown uri " + uri);
	       }
      }
     
	  if (cur == null) {
		  LogUtil.errorPair(TAG, "query: failed");
	  } else {	 
		  final ContentResolver resolver = getContext().getContentResolver();
	      // Registering on the requested URI lets content observers on this cursor hear
	      // notifyChange calls made on that URI or on URIs beneath it.
	      cur.setNotificationUri(resolver, uri);
	  }
	     
	  return cur;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
  	 SQLiteDatabase db = getDatabase();
  	 if (db == null) {
  		 return 0;
  	 }
  	 
  	 int count = 0;
     int matchedNum = URI_MATCHER.match(uri);
     switch (matchedNum) {
    	 case ROSTER_COLLECTION: {
    		 count = db.update("roster", values, selection, selectionArgs);
    		 if (count <= 0) {
    			 return count;
    		 }
    		 	
    		 final Uri changedUri = ContentUris.withAppendedId(RosterContract.CONTENT_URI, count);
    		 getContext().getContentResolver().notifyChange(changedUri, null);
    		 break;
    	 }
    	  	 	
    	 case ROSTER_ITEM: {
    		 // Only the id filters this update. The caller's selection and selectionArgs are not
    		 // applied, and the notification uses the same parsed id.
    		 long id = Long.parseLong(uri.getPathSegments().get(1));
    		 count = db.update("roster", values, "_id=" + id, null);
     		 if (count <= 0) {
     			 return count;
     		 }
     		 	
     		 final Uri changedUri = ContentUris.withAppendedId(RosterContract.CONTENT_URI, id);
     		 getContext().getContentResolver().notifyChange(changedUri, null);
     		 break;
    	 }
    	  	 	
    	 case MESSAGE_ITEM: {
    		 final String id = uri.getPathSegments().get(1);
    		 // The update is scoped the same way as the MESSAGE_ITEM delete: "_id=<id>", ANDed
    		 // with a parenthesized caller selection when one is given.
    		 count = db.update("message", 
    				 		   values, 
    				 		   TextUtils.isEmpty(selection) ? "_id=" + id : "_id=" + id + " AND (" + selection + ")", 
    				 		   selectionArgs);
      		 if (count <= 0) {
      			 return count;
      		 }
      		 	
      		 final Uri changedUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, Long.parseLong(id));
      		 getContext().getContentResolver().notifyChange(changedUri, null);
      		 break;
    	 }
    	 
    	 case MESSAGE_COLLECTION: {
     		 // This branch returns 0 for a closed database before touching it, since getDatabase
     		 // can return a closed instance.
     		 if (!db.isOpen()) {
     			 return count;
     		 }
    		 
    		 count = db.update("message", values, selection, selectionArgs);
    		 if (count <= 0) {
    			 return count;
    		 }
    		 	
    		 // As in delete, the notified URI carries the updated row count, e.g. 2 rows gives
    		 // ".../2".
    		 final Uri changedUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, count);
    		 getContext().getContentResolver().notifyChange(changedUri, null);
    		 break;
    	 }
    	 
    	 case MUC_GROUP_COLLECTION: {
    		 count = db.update("muc_group", values, selection, selectionArgs);
    		 if (count <= 0) {
    			 return count;
    		 }
    		 	
    		 final Uri changedUri = ContentUris.withAppendedId(MucGroupContract.CONTENT_URI, count);
    		 getContext().getContentResolver().notifyChange(changedUri, null);
    		 break;
    	 }
    	 
    	 // MUC_USER_COLLECTION and the read-only codes are not updatable here. They throw
    	 // UnsupportedOperationException, a different exception type from the one delete throws.
    	 default:
    		 throw new UnsupportedOperationException("Cannot update uri: " + uri);
     }
   
     return count;
    }
}
