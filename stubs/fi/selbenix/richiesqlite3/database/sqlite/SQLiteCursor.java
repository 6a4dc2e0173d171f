// Stand-in for the bundled-SQLite database API (fi.selbenix.richiesqlite3, an AOSP copy with its root
// renamed): it hands all work on to the platform's android.database.sqlite cursor.
package fi.selbenix.richiesqlite3.database.sqlite;

import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

/**
 * The cursor that {@link SQLiteDatabase#rawQuery} returns: a platform SQLite cursor, so
 * {@code setWindow} takes this package's {@link fi.selbenix.richiesqlite3.database.CursorWindow}.
 */
public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {

    public SQLiteCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
    }
}
