/*
 * Keeps a local catalog database of editions, serves reads from it, and refreshes it from one URL
 * per organization. The same mutex is passed to the database, held by the suspend reads and held
 * for a whole update, so those reads never run while an update writes. Each finished update pushes
 * a Unit to updateFlow so collectors can query again. Repeat update() calls share the running job
 * instead of starting another.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.UUID

internal class EditionsDatabaseListProvider(
    databaseName: String,
    urlTemplate: String,
    orgs: List<String>,
    queue: IUrlDownloadQueue,
) {
    private val mutex = Mutex() // Coordinate between database writes (updaters) and reads (uis)

    /**
     * One buffered slot with DROP_OLDEST means emit never suspends, and a burst of updates reaches
     * a slow collector as one pending signal.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val updateFlow = mutableUpdateFlow.asSharedFlow()

    /**
     * A failed open is only logged, so construction still succeeds with the database in whatever
     * state open left it.
     */
    private val catalogDatabase = CatalogDatabase(orgs, databaseName, mutex).also { database ->
        runCatching {
            database.open()
        }.onFailure { throwable ->
            Log.warn(throwable)
        }
    }

    /**
     * Each org is put into the template, so org "abc" with "{{org}}/catalog" gives "abc/catalog";
     * duplicate orgs collapse to one map entry.
     */
    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(
        organizationURLs = orgs.map { org ->
            org to urlTemplate.replace("{{org}}", org)
        }.toMap(),
        requestFactory = UrlAsyncFactory(queue),
        catalogDatabase = catalogDatabase,
    )

    @Suppress("NAME_SHADOWING")
    fun editions(org: String, productTag: String, limit: Int?): Paginator {
        // A tag string that ProductTag.from cannot parse returns an empty paginator without
        // touching the database.
        val productTag = ProductTag.from(productTag) ?: return EmptyPaginator()
        return this.catalogDatabase.editions(org, productTag, limit)
    }

    suspend fun edition(uuid: UUID): Edition? =
        withContext(CoroutineContexts.fs) {
            return@withContext mutex.withLock {
                catalogDatabase.edition(uuid)
            }
        }

    suspend fun editionCounts(productTags: List<String>?): Map<String, Map<String, Int>> = withContext(CoroutineContexts.fs) {
        return@withContext mutex.withLock {
            // Tags that fail to parse are dropped, while a null list is passed on as null.
            catalogDatabase.editionCounts(productTags?.mapNotNull { ProductTag.from(it) })
        }
    }

    /**
     * This returns the database's paginator directly, without the fs context or the mutex used by
     * the suspend reads.
     */
    fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, limit: Int?): Paginator {
        return catalogDatabase.editions(
            productTags?.mapNotNull { ProductTag.from(it) },
            startDate,
            endDate,
            limit
        )
    }

    suspend fun products(): List<EditionsProduct> = withContext(CoroutineContexts.fs) {
        return@withContext mutex.withLock {
            catalogDatabase.products()
        }
    }

    private var catalogUpdateJob: Job? = null

    suspend fun update(): Job = withOuterScopeContext(CatalogDatabaseUpdaterKt.getFsWriteContext()) {
        // An update already in flight is returned as is.
        catalogUpdateJob ?: launchWithOuterScope(this, {
            try {
                mutex.withLock {
                    catalogDatabaseUpdater.update()
                    // Notify collectors of the finished update
                    async {
                        mutableUpdateFlow.emit(Unit)
                    }
                }
            } finally {
                catalogUpdateJob = null
            }
        }).also { job ->
            catalogUpdateJob = job
        }
    }
}
