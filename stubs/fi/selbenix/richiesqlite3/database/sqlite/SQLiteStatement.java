// Stand-in for the bundled-SQLite database API (fi.selbenix.richiesqlite3, an AOSP copy with its root
// renamed): it hands all work on to the platform's android.database.sqlite statement.
package fi.selbenix.richiesqlite3.database.sqlite;

/**
 * A compiled statement (see {@link SQLiteDatabase#compileStatement}). Parameters are numbered from 1;
 * named parameters such as {@code :url} take the number of their first appearance.
 */
public final class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    /** Runs a statement that returns no rows (INSERT, UPDATE, DELETE, CREATE ...). */
    public void execute() {
        statement.execute();
    }
}
