// Stand-in for the bundled-SQLite database API (fi.selbenix.richiesqlite3, an AOSP copy with its root
// renamed): it hands all work on to the platform's android.database.sqlite database.
package fi.selbenix.richiesqlite3.database.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

/**
 * A connection to a database file, or to an in-memory database for the path ":memory:". Errors are
 * the platform's exceptions (android.database.sqlite.SQLiteException and its subclasses).
 */
public final class SQLiteDatabase {

    /** Makes the cursors of {@link #rawQuery}; without one, they are {@link SQLiteCursor}s. */
    public interface CursorFactory {
        Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query);
    }

    // The open flags of the bundled library are SQLite's own (sqlite3_open_v2), not the platform's.
    private static final int SQLITE_OPEN_READONLY = 0x1;
    private static final int SQLITE_OPEN_READWRITE = 0x2;
    private static final int SQLITE_OPEN_CREATE = 0x4;

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(String path, CursorFactory factory, int platformFlags) {
        android.database.sqlite.SQLiteDatabase.CursorFactory cursors = (db, driver, editTable, query) ->
            factory != null ? factory.newCursor(this, driver, editTable, query) : new SQLiteCursor(driver, editTable, query);
        database = android.database.sqlite.SQLiteDatabase.openDatabase(path, cursors, platformFlags);
    }

    /**
     * Opens the database at path with SQLite's open flags: 1 read only, 2 read and write, and 4 (with
     * 2) create the file if it is missing.
     */
    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        return new SQLiteDatabase(path, factory, platformFlags(flags));
    }

    /** Opens the database at path for reading and writing, creating it if it is missing. */
    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory) {
        return openDatabase(path, factory, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE);
    }

    /**
     * SQLite's flags as the platform's. Like the bundled library, the platform is asked for no
     * LOCALIZED collator, so it neither needs nor writes an android_metadata table in the file.
     */
    static int platformFlags(int flags) {
        int known = SQLITE_OPEN_READONLY | SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE;
        boolean readWrite = (flags & SQLITE_OPEN_READWRITE) != 0;
        boolean create = (flags & SQLITE_OPEN_CREATE) != 0;
        if ((flags & ~known) != 0 || readWrite == ((flags & SQLITE_OPEN_READONLY) != 0) || (create && !readWrite)) {
            throw new IllegalArgumentException("Unsupported SQLite open flags: 0x" + Integer.toHexString(flags));
        }
        int platform = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        platform |= readWrite ? android.database.sqlite.SQLiteDatabase.OPEN_READWRITE : android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
        if (create) {
            platform |= android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        return platform;
    }

    /** Runs a query; selectionArgs fill its ? (or named) parameters in order. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /** Runs one SQL statement that returns no rows (ATTACH DATABASE and PRAGMA included). */
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    /** Begins an exclusive transaction; transactions nest, and only the outermost one commits. */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /** Ends the transaction: it commits if marked successful, and rolls back otherwise. */
    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
