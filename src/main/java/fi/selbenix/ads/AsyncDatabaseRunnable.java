package fi.selbenix.ads;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work that an {@link EventStore} runs on its background thread with its current database.
 */
interface AsyncDatabaseRunnable {
    void run(SQLiteDatabase database);
}
