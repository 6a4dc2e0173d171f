/*
 * Combines downloads of every configured URL, then passes the downloaded texts to a merge object
 * built from the input data and a function script read from an asset. merge fails with
 * AssetNotFound before any download starts. urlSingle maps transport errors, timeouts, rejected
 * statuses and undecodable bodies to Failure subtypes. tryMerge returns the unchanged input on any
 * failure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (address: String, func: String) -> MergeCallerMerge = MergeCallerMerge.Companion::javascriptEngine,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    sealed class Failure : Exception() {
        data class AssetNotFound(val name: String) : Failure()

        data class MergeDataBadFormat(val url: URL) : Failure()

        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()

        object MergeFailure : Failure()

        data class NetworkError(val error: Throwable) : Failure()

        data class TimedOut(val url: URL) : Failure()

        data class JSException(val error: Throwable) : Failure()
    }

    /**
     * Runs the configured merge function asset over `data` and the contents
     * downloaded from the configured URLs.
     */
    fun merge(data: String): Single<String> {
        // A null from the asset access means the asset is absent. The script bytes are decoded as
        // UTF-8.
        val func = assetAccess.data(config.functionAsset)?.toString(Charset.forName("UTF-8"))
        if (func == null) {
            return Single.error(Failure.AssetNotFound(config.functionAsset))
        }
        // The merge object is built from the input and the script; its merge call later receives
        // the list of downloaded texts.
        val merge = makeMerge(data, func)
        // observeOn runs the merge step on the configured scheduler once the downloads emit.
        return urlsSingle()
            .observeOn(scheduler)
            .flatMap { merge.merge(it) }
    }

    /**
     * Any Failure, including AssetNotFound, is logged and replaced by the original data, so this
     * Single only emits a value.
     */
    fun tryMerge(data: String): Single<String> =
        merge(data)
            .doOnError { Log.warn("Error during merge, returning original data: $it") }
            .onErrorReturnItem(data)

    fun urlSingle(url: URL): Single<String> {
        // config.timeout is in seconds: a value of 10 gives a 10000 ms request timeout here and a
        // 10 s Rx timeout below.
        val request = UrlDownloadRequest(
            url = url,
            timeoutInMilliseconds = config.timeout * 1000
        )
        return urlSingleFactory
            .makeMemorySingle(request = request)
            .onErrorResumeNext { throwable -> Single.error(Failure.NetworkError(error = throwable)) }
            .timeout(config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(Failure.TimedOut(url)))
            .flatMap { response ->
                if (response.statusCode in 200..399) {
                    // Statuses 200 to 399 are accepted, so a 301 body is used while a 404 gives
                    // MergeUrlBadStatus. A null from asOptionalUTF8 gives MergeDataBadFormat.
                    val str = asOptionalUTF8(response.bytes)
                    if (str == null) {
                        Single.error(Failure.MergeDataBadFormat(url))
                    } else {
                        Single.just(str)
                    }
                } else {
                    Single.error(Failure.MergeUrlBadStatus(url, response.statusCode))
                }
            }
    }

    /**
     * Results follow the configured URL order, and one failed download fails the whole list.
     */
    fun urlsSingle(): Single<List<String>> =
        Single.zip(
            this
                .config
                .urls
                .map { urlSingle(it) }
        ) { values -> values.filterIsInstance<String>() }

}
