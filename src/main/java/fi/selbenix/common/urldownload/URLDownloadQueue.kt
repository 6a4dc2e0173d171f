/*
 * Queues URL downloads and starts them through Cronet, keeping at most maxConcurrency requests
 * running. Nearly every state change is posted to backgroundExecutor; with the default
 * single-thread executor, the deque and the running list are touched from one thread, and the
 * constructor's engine setup runs before any later task. Completion callbacks remove a download
 * from the running list and start the next one. Shutdown cancels everything, suspends until each
 * running download reports cancel completion, and only then closes the engine and the request
 * executor.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.util.ArrayDeque
import java.util.Deque
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asCoroutineDispatcher
import org.chromium.net.CronetEngine

internal class URLDownloadQueue @JvmOverloads constructor(
    internal val name: String,
    context: Context,
    override val urlDownloadFactory: UrlDownloadFactory = URLDownloadQueueKt.defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {

    companion object {
        private const val DEFAULT_MAX_CONCURRENCY = 10
    }
    private var maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY
    /**
     * Pending downloads, taken from the front. Prioritized downloads go to the front and all
     * others to the back.
     */
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    /**
     * Downloads whose request has started; their number is compared with maxConcurrency.
     */
    private val runningURLDownloads: MutableList<URLDownload> = ArrayList()

    internal var cronetEngine: CronetEngine? = null
    private var requestFactory: CronetRequestFactory? = null
    private var requestExecutor: ExecutorService? = null

    /**
     * Set by waitForCancelCompletion and drained by checkCancelCompletion, which resumes
     * cancelContinuation once the list is empty.
     */
    private var downloadsWaitingForCancel: MutableList<URLDownload>? = null
    private var cancelContinuation: Continuation<Unit>? = null

    init {
        initHttpClient(context)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    /**
     * Copies both collections before clearing them, then cancels every download. Only the running
     * ones are returned, because only they are awaited by waitForCancelCompletion.
     */
    internal fun cancelDownloads(): Collection<URLDownload> {
        val pendingDownloads = ArrayList(urlDownloads)
        val downloadsToBeCanceled = ArrayList(runningURLDownloads)
        urlDownloads.clear()
        runningURLDownloads.clear()
        downloadsToBeCanceled.forEach {
            it.cancel()
        }
        pendingDownloads.forEach {
            it.cancel()
        }
        return downloadsToBeCanceled
    }

    /**
     * With a wait on [a, b], finishing a leaves [b] and finishing b resumes the continuation. With
     * no wait in progress the list is null and cancelContinuation is null, so nothing is resumed.
     */
    private fun checkCancelCompletion(download: URLDownload) {
        downloadsWaitingForCancel?.let {
            if (it.contains(download)) {
                downloadsWaitingForCancel?.remove(download)
            }
        }
        if (downloadsWaitingForCancel.isNullOrEmpty()) {
            downloadsWaitingForCancel = null
            cancelContinuation?.resume(Unit)
            cancelContinuation = null
        }
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            cronetEngine = CronetFactory.create(
                context = context,
                skipPinning = UrlDownloadQueueSettings.isCertificatePinningDisabled(),
                config = cacheConfig

            )
            // This separate executor goes to CronetRequestFactory, so request work does not run on
            // backgroundExecutor.
            val executor = Executors.newSingleThreadExecutor()
            requestExecutor = executor
            requestFactory = CronetRequestFactory(
                cronetEngine!!,
                Objects.requireNonNull(executor),
                this
            )
        }
    }

    internal suspend fun waitForCancelCompletion(collection: Collection<URLDownload>) = suspendCoroutine<Unit> {
        // An empty collection resumes at once, because no cancel callbacks are expected for it.
        if (collection.isEmpty()) {
            it.resume(Unit)
        } else {
            downloadsWaitingForCancel = ArrayList(collection)
            cancelContinuation = it
        }
    }

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            cancelDownloads()
        }
    }

    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: " + download.url)
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun onCancelCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            checkCancelCompletion(download)
        }
    }

    override fun onDownloadCompleted(downloadCompleted: URLDownload) {
        backgroundExecutor.execute {
            this.runningURLDownloads.remove(downloadCompleted)
            this.startNextDownload()
        }
    }

    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            val previousInstancesOfTheSameDownload = ArrayList(urlDownloads)
            // Only pending copies with the same URL are canceled. They stay in the deque and
            // startNextDownload skips them by their isCanceled flag.
            previousInstancesOfTheSameDownload.filter { it.url == download.url }.forEach { it.cancel() }
            queueDownload(download, true)
        }
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritize: Boolean) {
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            if (prioritize) {
                this.urlDownloads.addFirst(download)
            } else {
                this.urlDownloads.addLast(download)
            }
            this.startNextDownload()
        }
    }

    override fun setMaxConcurrentDownloads(maxConcurrency: Int) {
        // Values below 1 are ignored and the previous limit is kept.
        if (maxConcurrency < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        this.maxConcurrency = maxConcurrency
    }

    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            val requestFactory = this.requestFactory
            // Until initHttpClient has set requestFactory, nothing starts. With a limit of 10 and
            // 10 running, the next download waits for onDownloadCompleted to free a slot.
            if (requestFactory != null && this.runningURLDownloads.size < maxConcurrency) {
                val next = this.urlDownloads.pollFirst() ?: return@execute
                if (next.isCanceled) {
                    // A canceled download is dropped, and another pass is posted to try the next
                    // one.
                    this.startNextDownload()
                    return@execute
                }
                next.setQueue(this)
                Log.debug("Starting download for URL: " + next.url)
                next.notifyListenerOnStart()
                try {
                    requestFactory.request(next).start()
                    // A download is added to the running list only after start() returns; if
                    // starting fails, the listener is told of the failure instead.
                    this.runningURLDownloads.add(next)
                } catch (e: Exception) {
                    Log.error(e)
                    next.notifyListenerOnDownloadComplete(false, e)
                }
                // Each pass starts at most one download, so re-posting fills the remaining slots
                // one at a time.
                this.startNextDownload()
            }
        }
    }

    /**
     * Runs on backgroundExecutor's dispatcher, so the cancel bookkeeping shares a thread with the
     * other tasks. Suspending in waitForCancelCompletion frees that thread, which lets the
     * onCancelCompleted tasks run.
     */
    suspend fun shutDown() = withOuterScopeContext(backgroundExecutor.asCoroutineDispatcher()) {
        Log.debug { "Shutting down queue: $name" }
        val downloadsToBeCanceled = cancelDownloads()
        waitForCancelCompletion(downloadsToBeCanceled)

        // The engine is shut down only after the running downloads have confirmed cancellation.
        cronetEngine?.shutdown()

        cronetEngine = null
        requestFactory = null
        requestExecutor?.shutdown()
        requestExecutor = null
        Log.debug { "Shutdown complete" }
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + urlDownloads +
                ", mRunningURLDownloads=" + runningURLDownloads +
                ", mName='" + name + '\'' +
                ", mUrlDownloadFactory=" + urlDownloadFactory +
                ", mMaxConcurrency=" + maxConcurrency +
                '}'
    }
}
