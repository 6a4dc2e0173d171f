/*
 * Keeps a growing, swipeable list of article and ad entries that starts with one given article and
 * extends itself from batches pulled from the sequence source. The State variants gate loading:
 * readNextBatch moves to WaitingForMoreEntries before launching a fetch, and the coroutine appends
 * the batch and returns to HasEntries. Listeners hear about changes through sendEvent, which gets
 * a change event before the state swap and StateUpdated after it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An implementation of [NewsArticleFragmentArticles] that calculates the sequence of articles based
 * on a stream of article suggestions, rather than a pre-defined list.
 */
internal class NewsArticleFragmentArticlesSwiper2 internal constructor(
    val sequenceSource: NewsArticleSequenceSource,
    identification: NewsArticleIdentification,
    val scope: CoroutineScope,
) : NewsArticleFragmentArticles {

    /**
     * Every variant carries the full entry list and the latest visible article; the variant only
     * records whether a batch fetch is pending.
     */
    sealed interface State {
        val entries: List<SwiperEntry>
        val latestVisibleArticle: NewsArticleIdentification?

        data class Initial(
            override val entries: List<SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?,
        ) : State

        data class HasEntries(
            override val entries: List<SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?,
        ) : State

        data class WaitingForMoreEntries(
            override val entries: List<SwiperEntry>,
            override val latestVisibleArticle: NewsArticleIdentification?,
        ) : State
    }

    /**
     * Starts as a no-op, so events sent before a listener is assigned are dropped.
     */
    var sendEvent: (event: NewsArticleFragmentArticles.Event) -> Unit = {}
    /**
     * The list begins with the one article this instance was built with, under an empty section
     * name.
     */
    private var state: State = State.Initial(
        entries = listOf(SwiperEntry.Article(identification, topSectionName = "")),
        latestVisibleArticle = null,
    )

    override fun tabIdForArticle(article: NewsArticleFeedArticle): String? {
        return null
    }

    override val entries: List<SwiperEntry>
        get() = state.entries

    private fun readNextBatch() {
        // Switching to WaitingForMoreEntries before launching makes a repeat call return early
        // instead of starting a second fetch.
        when (val currentState = state) {
            is State.HasEntries -> {
                this.state = State.WaitingForMoreEntries(
                    entries = currentState.entries,
                    latestVisibleArticle = currentState.latestVisibleArticle,
                )
            }
            is State.Initial -> {
                this.state = State.WaitingForMoreEntries(
                    entries = currentState.entries,
                    latestVisibleArticle = currentState.latestVisibleArticle,
                )
            }
            is State.WaitingForMoreEntries -> {
                return
            }
        }

        scope.launch {
            val batch = sequenceSource.nextBatch()

            // After the suspending fetch, the state must still be WaitingForMoreEntries; otherwise
            // the batch is discarded and an error is logged.
            val currentState = when (val latestState = state) {
                is State.HasEntries,
                is State.Initial,
                -> {
                    Log.error("Unexpected state ${latestState}")
                    return@launch
                }
                is State.WaitingForMoreEntries -> latestState
            }

            // A suggestion yields no entry when publisherId is null, otherwise an Article,
            // followed by a SlotAd when adSlotName is set. For example, three suggestions, one
            // without a publisher and one with an ad slot, give three entries.
            val newEntries = batch.flatMap { suggestion ->
                when (val publisherId = suggestion.publisherId) {
                    null -> {
                        Log.warn("Got a null publisherId from ASJS, skipping")
                        emptyList<SwiperEntry>()
                    }
                    else -> {
                        listOfNotNull<SwiperEntry>(
                            SwiperEntry.Article(
                                article = NewsArticleIdentification(publisherId = publisherId),
                                topSectionName = suggestion.topSectionName ?: "",
                            ),
                            suggestion.adSlotName?.let(SwiperEntry::SlotAd),
                        )
                    }
                }
            }

            val oldSize = currentState.entries.count()
            val entries = currentState.entries + newEntries
            val newSize = entries.count()

            // With 4 old entries and 3 new ones this reports indexes 4..<7; it is sent while
            // entries still returns the old list.
            sendEvent(NewsArticleFragmentArticles.Event.EntriesAdded(indexes = oldSize..<newSize))

            this@NewsArticleFragmentArticlesSwiper2.state =  State.HasEntries(
                entries = entries,
                latestVisibleArticle = currentState.latestVisibleArticle,
            )

            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }

    /**
     * Loading starts once one of the last two entries is shown: with 10 entries, index 8 or 9
     * triggers it.
     */
    override fun didShowEntryAt(index: Int) {
        // Load more entries when the user nears the end of the list
        if (index >= this.entries.size - 2) {
            readNextBatch()
        }
    }

    override fun removeEntry(index: Int) {
        // The removal runs later in the scope, so the index applies to the list as it is then, not
        // at call time.
        scope.launch {
            removeEntryWork(index)
        }
    }
    private fun removeEntryWork(index: Int) {
        val newEntries = state.entries.toMutableList()
        newEntries.removeAt(index)
        // As with additions, EntryRemoved fires before entries reflects the removal.
        sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))

        // The current variant is kept, so a pending fetch still completes and appends after the
        // removal.
        val newState = when (val currentState = state) {
            is State.HasEntries -> State.HasEntries(newEntries, currentState.latestVisibleArticle)
            is State.Initial -> State.Initial(newEntries, currentState.latestVisibleArticle)
            is State.WaitingForMoreEntries -> State.WaitingForMoreEntries(newEntries, currentState.latestVisibleArticle)
        }
        this.state = newState
        sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
    }
}
