/*
 * Refreshes each organization database in the catalog while the catalog is closed, then reopens
 * it. `update` switches to the file-write context and closes `catalogDatabase` on a main-scope
 * context. It then hands the current scope to `updateOrganizationDatabases`, which runs the
 * organization updates concurrently and awaits them all. A finally block reopens the catalog, so
 * it is reopened even when an update throws.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withOuterScopeContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class CatalogDatabaseUpdater(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    val catalogDatabase: CatalogDatabase,
) {
    suspend fun update(allowRetry: Boolean = true) {
        withOuterScopeContext(CatalogDatabaseUpdaterKt.getFsWriteContext()) {
            run {
                // Databases are closed and reopened on the main scope's context.
                val mainScope = MainScope()
                withOuterScopeContext(context = mainScope.coroutineContext) {
                    catalogDatabase.close()
                }
                try {
                    updateOrganizationDatabases(this)
                } finally {
                    try {
                        withOuterScopeContext(context = mainScope.coroutineContext) {
                            catalogDatabase.open()
                        }
                    } catch (e: IllegalStateException) {
                        Log.error(e)
                        // A failed open gets one more full pass. The recursive call passes
                        // `allowRetry = false`, so it closes, updates and reopens again, and a
                        // second `IllegalStateException` is only logged.
                        if (allowRetry) {
                            Log.debug { "Opening databases failed, updating and trying again" }
                            update(allowRetry = false)
                        } else {
                            Log.error { "Opening databases failed, giving up" }
                        }
                    }
                }
            }
        }
    }

    internal suspend fun updateOrganizationDatabases(scope: CoroutineScope) {
        // Organizations for which `getOrganizationDatabase` returns null are skipped. `awaitAll`
        // waits for every update it started and throws if any of them fails.
        organizationURLs.entries.mapNotNull {
            catalogDatabase.getOrganizationDatabase(it.key)?.let { database ->
                OrganizationDatabaseUpdater(it.value, requestFactory, database)
            }
        }.map {
            Log.info("updating " + it.url + "....")
            scope.async { it.update() }
        }.awaitAll()
    }
}
