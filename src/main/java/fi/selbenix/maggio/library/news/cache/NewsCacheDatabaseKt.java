/*
 * Runs a block inside one database transaction, marking it successful only when the block finishes
 * without throwing.
 */
package fi.selbenix.maggio.library.news.cache;

import fi.selbenix.common.Log;
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function0;

public final class NewsCacheDatabaseKt {
    public static final void withTransaction(final SQLiteDatabase database, Function0<kotlin.Unit> fn) {
        database.beginTransaction();
        try {
            fn.invoke();
            database.setTransactionSuccessful();
        } catch (final Exception e) {
            // Exceptions from the block are logged here and not rethrown, so the transaction ends
            // without being marked successful.
            Log.error(e);
        } finally {
            database.endTransaction();
        }
    }
}
