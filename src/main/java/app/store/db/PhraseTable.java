/*
 * Maps Phrase objects to and from rows of a local table: toContentValues supplies the four data
 * columns for a write, and fromCursor reads them back by position in the order of columns.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Phrase;

public final class PhraseTable implements BaseColumns {
    public static final String[] columns = new String[] {
            _ID, "phrase_id", "store_id", "member_id", "phrase_content"
    };

    public static ContentValues toContentValues(Phrase phrase) {
        ContentValues values = new ContentValues();

        values.put("phrase_id", phrase.phraseId);
        values.put("store_id", phrase.storeId);
        values.put("member_id", phrase.memberId);
        values.put("phrase_content", phrase.phraseContent);

        return values;
    }

    public static Phrase fromCursor(Cursor cursor) {
        Phrase phrase = new Phrase();

        // Skip _ID at index 0; phraseContent is the last column and is read at 4.
        int i = 1;
        phrase.phraseId = cursor.getInt(i++);
        phrase.storeId = cursor.getInt(i++);
        phrase.memberId = cursor.getInt(i++);
        phrase.phraseContent = cursor.getString(i);

        return phrase;
    }
}
