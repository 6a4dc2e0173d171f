/*
 * Holds one coroutine dispatcher backed by a single-thread executor, so work dispatched on it runs
 * one task at a time, in submission order.
 */
package fi.selbenix.editions.internal.provider;

import java.util.concurrent.Executors;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class CatalogDatabaseUpdaterKt {
    private static final ExecutorCoroutineDispatcher fsWriteContext = ExecutorsKt.from(Executors.newSingleThreadExecutor());

    public static final ExecutorCoroutineDispatcher getFsWriteContext() {
        return fsWriteContext;
    }
}
