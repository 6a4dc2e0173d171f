package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow

/**
 * The last feed downloaded from one feed URL, and its refreshes.
 */
interface NewsFeedProvider {
    /** The feed's URL, as the download uses it. */
    val url: String

    /** The last feed downloaded or read from the cache, or null before the first one. */
    val feed: NewsFeed?

    /** Every result of a refresh: the new feed, or the previous one (which may be null) when none came. */
    val feedUpdated: Flow<NewsFeed?>

    /** Starts a refresh unless one is running or the refresh rules skip it. */
    fun preload()

    /** Starts a refresh; [forceUpdate] bypasses the rules that skip refreshes in the background or while hidden. */
    fun update(forceUpdate: Boolean = false)
}
