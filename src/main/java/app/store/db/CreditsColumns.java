package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.CreditsRecord;

/**
 * 积分记录表
 * 
 * @see app.model2.CreditsRecord
 */
public class CreditsColumns implements BaseColumns {
	/**
	 * Projection for fromCursor; positions 1 to 8 follow this order and _ID is skipped.
	 */
	public static final String[] columns = { _ID, "credits_id", "mid", "tid", "create_time", "give_reason", "score",
			"credits_name", "member_name", };

	/**
	 * Converts the CreditsRecord object into a ContentValues object suitable for putting
	 * into a SQLiteDatabase.
	 * 
	 * @param credits
	 *            The CreditsRecord object to convert
	 * @return The ContentValues object that can be broken out into key/value
	 *         pairs
	 */
	public static ContentValues toContentValues(CreditsRecord credits) {
		// credits_id is unique in the table, so a plain insert of a record that is already stored
		// fails.
		ContentValues values = new ContentValues();

		values.put("credits_id", credits.creditsId);
		values.put("mid", credits.memberId);
		values.put("tid", credits.transactionId);
		values.put("create_time", credits.createTime);
		values.put("give_reason", credits.reason);
		values.put("score", credits.score);
		values.put("credits_name", credits.creditsName);
		values.put("member_name", credits.memberName);
		return values;
	}

	public static CreditsRecord fromCursor(Cursor cursor) {
		CreditsRecord credits = new CreditsRecord();

		credits.creditsId = cursor.getInt(1);
		credits.memberId = cursor.getInt(2);
		credits.transactionId = cursor.getInt(3);
		credits.createTime = cursor.getInt(4);
		credits.reason = cursor.getString(5);
		credits.score = cursor.getInt(6);
		credits.creditsName = cursor.getString(7);
		credits.memberName = cursor.getString(8);
		return credits;
	}

}
