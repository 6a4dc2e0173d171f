package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

/**
 * Used by CronetRequestFactory to retry failed downloads. The logic for deciding when and how to
 * retry a download is contained inside this class.
 */
class CronetRetryHandler(private val download: URLDownload, private val requestFactory: CronetRequestFactory) {

    /**
     * A negative per-download value falls back to the default of 3 retries, so 0 means no retries
     * at all.
     */
    private val maxRetryCount: Int = when {
        download.maxRetryCount >= 0 -> download.maxRetryCount

        // Default is to retry up to 3 times, or 4 times total
        else -> 3
    }

    /**
     * Retries already granted for this download. Every kind of retry shares this one count, and
     * the delayed wait is derived from it.
     */
    private var retryCount: Int = 0

    fun isFullFileOnDisk(currentOffset: Long): Boolean {
        return download.checkForFullFileInNextRetry() && currentOffset == 1L
    }

    /**
     * Returns the action for the next attempt, or null when no retry should happen: the limit is
     * reached, or the host was not resolved or the internet is disconnected. Each non-null result
     * uses up one retry.
     */
    fun retryRequest(e: CronetException?): (() -> Unit)? {

        if (retryCount < maxRetryCount) {
            retryCount++
            when {
                // UnsatisfiableRangeException is thrown if we ask for range beyond server's size.
                e is UnsatisfiableRangeException && download.checkForFullFileInNextRetry() -> {
                    Log.debug { checkingFileExistsMessage() }
                    return fullFileRetryAction
                }
                e is NetworkException -> {
                    Log.debug { retryingImmediatelyMessage() }
                    if (e.immediatelyRetryable()) {
                        return immediateRetryAction
                    } else {
                        when (e.errorCode) {
                            NetworkException.ERROR_HOSTNAME_NOT_RESOLVED, NetworkException.ERROR_INTERNET_DISCONNECTED -> return null
                            else -> return delayedRetryAction
                        }
                    }
                }
                else -> return delayedRetryAction
            }
        }
        return null
    }

    private fun checkingFileExistsMessage() = "Checking if file already exists on disk in full"

    private val fullFileRetryAction = { requestFactory.request(download, this, true).start() }

    private fun retryingImmediatelyMessage() = "Retrying immediately"

    private val immediateRetryAction = { requestFactory.request(download, this).start() }

    // Sleep for odd numbers of seconds for however many times we have retried: 1sec, 3sec, 5sec, ...
    private val delayedRetryAction = {
        val retryAfterSeconds = ((2 * retryCount) - 1).toLong()
        Log.debug { "Retrying after $retryAfterSeconds seconds." }
        val retryAfterMilliseconds = retryAfterSeconds * 1000
        try {
            // This blocks whichever thread runs the action. If the sleep is interrupted, that is
            // only logged and the retry still starts.
            Thread.sleep(retryAfterMilliseconds)
        } catch (e: Throwable) {
            Log.warn(e)
        }
        requestFactory.request(download, this).start()
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?, authHeader: String?): (() -> Unit)? {
        // If there was cookies from redirects, lets add it to the request
        if (authHeader == null || info == null) {
            return null
        }
        // All Set-Cookie values are joined into one Cookie header. With no Set-Cookie header there
        // is nothing to add and no redirect retry.
        val cookie = info.allHeaders?.get("Set-Cookie")?.joinToString(separator = ";") ?: return null
        download.setRequestHeader("Cookie", cookie)
        // Lets redirect one time with cookies
        return {
            // This retry does not count against retryCount.
            requestFactory.request(download, this, false, authHeader).start()
        }
    }
}
