/*
 * Keeps phrase records in the local phrase table and converts between Phrase objects and rows with
 * PhraseTable. Single inserts, updates and deletes act on one phrase_id, and they log any
 * exception instead of throwing it. replacePhrases swaps the whole set in one transaction, and
 * listPhrases reads every row back.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Phrase;

import app.store.db.PhraseTable;

import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 术语缓存
 */
public class PhraseDao extends BaseDao {

	private static PhraseDao instance;

	public PhraseDao() {
		super("phrase");
	}

	public static PhraseDao getInstance() {
		if (instance == null) {
			instance = new PhraseDao();
		}
		return instance;
	}

	/**
	 * 删除术语
	 * @param phraseId
	 */
	public void deletePhrase(int phraseId) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			// Deleting an id that has no row removes nothing and raises no error.
			db.delete("phrase", "phrase_id=?",
					new String[] { String.valueOf(phraseId) });
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->","deletePhrase "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 插入术语
	 * @param phrase
	 */
	public void insertPhrase(Phrase phrase) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			db.insert("phrase", null, PhraseTable.toContentValues(phrase));
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->","insertPhrase "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 更新术语
	 * @param phrases
	 */
	public void replacePhrases(List<Phrase> phrases) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			ContentValues values;
			db.beginTransaction();
			// The table is cleared and refilled in one transaction. If any step throws before
			// setTransactionSuccessful, the rollback keeps the previous phrases. An empty list
			// leaves the table empty.
			db.delete("phrase", null, null);
			for(Phrase phrase : phrases) {
				values = PhraseTable.toContentValues(phrase);
				db.insert("phrase", null, values);
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->","synPhrase "+e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新术语
	 * @param phrase
	 */
	public void updatePhrase(Phrase phrase) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			// Rewrites every column from PhraseTable.toContentValues on the row with this
			// phrase_id; an unknown id changes nothing.
			db.update("phrase", PhraseTable.toContentValues(phrase), "phrase_id=?",
					new String[] { String.valueOf(phrase.phraseId) });
		} catch(Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->","updatePhrase "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 获取术语
	 * @return
	 */
	public List<Phrase> listPhrases() {
		List<Phrase> data = new ArrayList<Phrase>();
		SQLiteDatabase db = this.getReadDatabase();
		// There is no selection and no sort, so all phrases come back in whatever order SQLite
		// returns them.
		Cursor c = db.query("phrase", PhraseTable.columns, null, null,
				null, null, null);
		while (c.moveToNext()) {
			data.add(PhraseTable.fromCursor(c));
		}
		if (c != null) {
			c.close();
		}
		return data;
	}

}
