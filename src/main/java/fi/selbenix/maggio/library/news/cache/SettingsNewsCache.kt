/*
 * Tracks a manual offline news caching run and deletion of the news cache as one state held in a
 * MutableStateFlow, and exposes it as a flow of CachingStatus. cache() starts the precacher on a
 * private Default-dispatcher scope and feeds each progress event through updateCacheProgress. When
 * that job ends, state goes back to Inactive. cancel() moves a running job to IsCancelling, while
 * delete() clears and vacuums the cache before returning to Inactive.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class SettingsNewsCache(
    scope: CoroutineScope,
    writer: EventWriter,
    private val newsCache: NewsCache,
    private val offlineCacher: ManualNewsOfflinePrecacher,
) {
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Every operation reads or replaces this whole value, so the state moves between the four
     * State cases.
     */
    private val stateFlow: MutableStateFlow<State> = MutableStateFlow(State.Inactive)

    // The analytics run in the scope given by the caller, not in the cache's own scope.
    private val newsCacheAnalytics = SettingsNewsCacheAnalytics(
        cacheSize = { cacheSize },
        eventWriter = writer,
        scope = scope,
    )

    val cachingStatus: Flow<CachingStatus> = stateFlow.map { it.cachingStatus }

    /**
     * Must stay below the cachingStatus declaration, since initializers and init blocks run in
     * textual order and an earlier placement would pass null.
     */
    init {
        newsCacheAnalytics.listenTo(cachingStatus)
    }

    /**
     * Reported as 0 when getFileSize returns null; the analytics lambda reads it fresh on each
     * use.
     */
    val cacheSize: Long
        get() = newsCache.getFileSize()
            ?: 0L

    internal fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress) {
        stateFlow.value = stateFlow.value.updateCacheProgress(progress)
    }

    /**
     * Ignored unless Inactive, so calls while caching, cancelling or deleting start nothing.
     */
    fun cache() {
        if (!stateFlow.value.isInactive) {
            return
        }

        // Started only once IsCaching is written, so a run that ends at once is not overwritten by it.
        val job: Job = scope.launch(start = CoroutineStart.LAZY) {
            offlineCacher.cache().collect { progress ->
                updateCacheProgress(progress)
            }
        }

        // Runs on normal end, failure and cancellation alike, which is how IsCancelling reaches
        // Inactive.
        job.invokeOnCompletion {
            stateFlow.value = State.Inactive
        }

        stateFlow.value = State.IsCaching(Caching(progress = 0.0, job = job))
        job.start()
    }

    fun cancel() {
        val caching = stateFlow.value as? State.IsCaching ?: return
        caching.caching.job.cancel()
        // A run that has ended meanwhile is already Inactive, and stays so.
        stateFlow.compareAndSet(caching, State.IsCancelling(caching.caching))
    }

    /**
     * Sets IsDeleting whatever the current state; failures are only logged, and state still
     * returns to Inactive.
     */
    fun delete() {
        stateFlow.value = State.IsDeleting

        launchWithOuterScope(scope) {
            try {
                newsCache.deleteAll()
                newsCache.vacuum()
            } catch (t: Throwable) {
                Log.warn(t)
            }

            stateFlow.value = State.Inactive
        }
    }

    sealed class State {
        data object Inactive : State()
        data object IsDeleting : State()
        data class IsCaching(val caching: Caching) : State()
        data class IsCancelling(val caching: Caching) : State()

        val cachingStatus: CachingStatus
            get() = when (this) {
                is Inactive -> CachingStatus.Inactive
                is IsDeleting -> CachingStatus.IsDeleting
                is IsCaching -> CachingStatus.IsCaching(caching.progress)
                is IsCancelling -> CachingStatus.IsCancelling(caching.progress)
            }

        val isInactive: Boolean
            get() = this is Inactive

        /**
         * Only IsCaching takes new progress; IsCancelling keeps the last value it had.
         */
        fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress): State {
            if (this !is IsCaching) {
                return this
            }

            val caching = this.caching
            // Failed items count as done, so with total 10, completed 6 and failed 1 progress is
            // 0.7; a total of 0 yields 0.0 instead of dividing by zero.
            val cacheProgress = if (progress.total > 0) {
                val doneCount = progress.failed + progress.completed
                doneCount.toDouble() / progress.total
            } else {
                0.0
            }

            return IsCaching(caching.copy(progress = cacheProgress))
        }
    }

    sealed interface CachingStatus {
        data object Inactive : CachingStatus
        data object IsDeleting : CachingStatus
        data class IsCaching(val progress: Double) : CachingStatus
        data class IsCancelling(val progress: Double) : CachingStatus
    }

    data class Caching(val progress: Double, val job: Job)
}
