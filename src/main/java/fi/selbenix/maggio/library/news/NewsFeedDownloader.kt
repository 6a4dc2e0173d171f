/*
 * Downloads a news feed, caches it and reports the result to a listener. On construction it loads
 * the cache and may report the cached feed. After that it opens a gate, and every download() call
 * waits behind that gate. The download gets an auth header and is queued. On completion,
 * file-system work merges the response through an optional MergeCaller, transforms and parses it,
 * saves it to the cache and reports it. Any failure reports the cached feed instead. All listener
 * calls go through listenerExecutor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.HttpURLConnection
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class NewsFeedDownloader(
    private val downloadQueue: IUrlDownloadQueue,
    private val feedDownload: URLDownload,
    private val feedCache: NewsFeedCache,
    private val listener: Listener,
    private val mergeCaller: Single<MergeCaller>?,
    private val listenerExecutor: Executor,
    private val feedTransFormer: FeedTransformer?,
    private val feedId: String?,
    private val cacheCallbackExecutor: Executor = ExecutorPool.INSTANCE.cpuExecutor,
    private val fsExecutor: Executor = ExecutorPool.INSTANCE.fsExecutor,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val authTokenProvider: suspend () -> String?
) : URLDownload.Listener() {
    /**
     * Completes once the cache load callback has run. As a SingleSubject it also replays that
     * success to later subscribers, so download calls made before or after loading both wait for
     * it.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()

    init {
        feedDownload.setListener(this)
        feedCache.load(cacheCallbackExecutor) {
            // The cached feed is reported only when both an etag and a feed were restored.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                notifyListener(feedCache.cachedFeed)
            }
            // This signal fires after any cached notification has been handed to listenerExecutor,
            // so that notification is queued before a download can start.
            feedCacheLoaded.onSuccess(Unit)
        }
    }

    private fun notifyListener(newsFeed: NewsFeed?) {
        listenerExecutor.execute { listener.onNewsFeedDownloaded(newsFeed) }
    }

    private fun performDownload(prioritized: Boolean) {
        scope.async {
            suspendingPerformDownload(prioritized)
        }
    }

    private suspend fun suspendingPerformDownload(prioritized: Boolean) {
        // The token is requested on every download. A null token clears the Authorization header,
        // so a token from an earlier request is not reused.
        authTokenProvider()?.let {
            feedDownload.setBearerToken(it)
        } ?: feedDownload.setRequestHeader("Authorization", null)

        if (prioritized) {
            // The prioritized path cancels earlier queued instances of this download.
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(prioritized: Boolean) {
        // Each call adds its own subscription to disposeBag. Calling this twice therefore starts
        // two downloads.
        feedCacheLoaded.subscribe { _, _ -> performDownload(prioritized) }
            .disposeIn(disposeBag)
    }

    override fun onCompletion(download: URLDownload, success: Boolean, cause: Exception?) {
        fsExecutor.execute {
            // Only a successful 200 or 206 response is parsed. Any other status or a failed
            // download falls back to the cached feed, which may be null.
            if (success && (download.httpStatusCode == HttpURLConnection.HTTP_OK || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                try {
                    val responseText = download.responseAsUTF8String!!
                    val mergeSource = when (mergeCaller) {
                        null -> {
                            Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                            Single.just(responseText)
                        }

                        else -> mergeCaller.flatMap { mc ->
                            mc.tryMerge(responseText)
                        }
                    }
                    // This brings the result back onto fsExecutor, since the merge Single may emit
                    // on another thread.
                    mergeSource.observeOn(Schedulers.from(fsExecutor)).subscribeBy(
                        onError = { error ->
                            Log.error("Unexpected error from MergeCaller: $error")
                            notifyListener(feedCache.cachedFeed)
                        },
                        onSuccess = { t ->
                            val feedResponseText = feedTransFormer?.transform(t, feedId) ?: t
                            try {
                                val feed = NewsFeedParser.parseNewsFeed(feedResponseText)
                                // Saves both the merged text and the transformed text under the
                                // response etag. The listener gets whatever save returns, not the
                                // freshly parsed feed.
                                val feedAfterCache = feedCache.save(feed, t, feedResponseText, download.etag)
                                notifyListener(feedAfterCache)
                            } catch (e: Exception) {
                                Log.error(e)
                                notifyListener(feedCache.cachedFeed)
                            }
                        }
                    ).disposeIn(disposeBag)
                } catch (e: Exception) {
                    Log.error(e)
                    notifyListener(feedCache.cachedFeed)
                }
            } else {
                notifyListener(feedCache.cachedFeed)
            }
        }
    }

    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }
}
