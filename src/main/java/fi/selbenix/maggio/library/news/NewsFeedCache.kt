package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

/**
 * The last feed of one URL kept on disk in [cachePath]: the downloaded (merged) text as it came,
 * and the ETag of its response. The text is transformed again when read back, as the feed
 * transformer's output may depend on state that has changed since.
 *
 * The [NewsFeed]s handed out carry the feed's URL, a hash of the text that was parsed, and the
 * path of the stored text (which the local news feed merges).
 */
class NewsFeedCache(
    private val feedUrl: String,
    cachePath: String,
    private val fsExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedId: String?,
) {
    private val contentFile = File(cachePath, "feed.json")
    private val etagFile = File(cachePath, "etag")

    /** The feed read from disk or last saved, or null. */
    @Volatile
    var cachedFeed: NewsFeed? = null
        private set

    /** The ETag of the response that [cachedFeed] came from, or null. */
    @Volatile
    var cachedResponseEtag: String? = null
        private set

    /** Reads the stored feed on the file system executor, then runs [callback] on [callbackExecutor]. */
    fun load(callbackExecutor: Executor, callback: () -> Unit) {
        fsExecutor.execute {
            try {
                val text = if (contentFile.exists()) Helpers.loadStringFromDisk(contentFile) else null
                if (text != null) {
                    val transformed = feedTransformer?.transform(text, feedId) ?: text
                    cachedFeed = completed(NewsFeedParser.parseNewsFeed(transformed), transformed)
                    cachedResponseEtag = if (etagFile.exists()) Helpers.loadStringFromDisk(etagFile) else null
                }
            } catch (e: Exception) {
                Log.error("Could not read the cached feed of $feedUrl: $e")
            }
            callbackExecutor.execute(callback)
        }
    }

    /**
     * Stores [responseText] (the downloaded text, before transforming) and [etag], and returns
     * [feed] (parsed from [transformedText]) with its URL, content hash and content file set.
     */
    fun save(feed: NewsFeed, responseText: String, transformedText: String, etag: String?): NewsFeed {
        if (!Helpers.saveStringToDisk(contentFile, responseText)) {
            Log.error("Could not store the feed of $feedUrl")
        }
        if (etag != null) {
            Helpers.saveStringToDisk(etagFile, etag)
        } else {
            etagFile.delete()
        }
        val result = completed(feed, transformedText)
        cachedFeed = result
        cachedResponseEtag = etag
        return result
    }

    /** Reading [NewsFeed.articles] tags each article with the feed's URL, whichever copy lays it out. */
    private fun completed(feed: NewsFeed, parsedText: String): NewsFeed = feed.copy(
        url = feedUrl,
        contentHash = Helpers.sha256Hash(parsedText),
        contentFilePath = contentFile.absolutePath,
    ).also { it.articles }
}
