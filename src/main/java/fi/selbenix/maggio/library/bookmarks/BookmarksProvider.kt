/*
 * Keeps the user's bookmarks in step with a remote endpoint, caches the last server list in
 * SharedPreferences, and lays pending local edits over that list. load sends a GET, conditional on
 * the stored ETag, then parses and saves the response and passes the merged list to the latest
 * completion. addBookmark and removeBookmark send a JSON POST or DELETE, hold the bookmark in a
 * pending list while the request runs, and call refresh on success. While any edit is in flight,
 * refresh does nothing and load reports the cached view instead of overwriting it. On HTTP 403
 * each path asks AuthorizationTokenRefresher for a new token and retries if that succeeds.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.HttpURLConnection
import java.net.URL

class BookmarksProvider(private val url: URL, private val downloadQueue: IUrlDownloadQueue, private val preferences: SharedPreferences,
    private val userProfile: UserProfile, private val authorizationTokenRefresher: AuthorizationTokenRefresher) : BookmarksGateway {

    /**
     * Only the latest caller's callback is kept: a second load before the first finishes replaces
     * it, so both responses go to the later callback.
     */
    private lateinit var completion: (List<Bookmark>?) -> Unit
    /**
     * Set only after a response parses, and sent as If-None-Match so the server can answer 304.
     */
    private var eTag: String? = null
    /**
     * Counts add and remove requests that are queued but not finished; each increments before
     * queueing and decrements first in its listener.
     */
    private var editRequestsCount = 0

    private val bookmarksBeingAdded: MutableList<Bookmark> = mutableListOf()
    private val bookmarksBeingRemoved: MutableList<Bookmark> = mutableListOf()

    private var _lastBookmarks: List<Bookmark>? = null
    /**
     * Pending additions come first, then cached bookmarks that are not being removed; matching
     * uses Bookmark.equals. Example: cached [A1, A2], adding B5 and removing A2 gives [B5, A1].
     */
    val lastBookmarks: List<Bookmark>?
        get() {
            if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
                return _lastBookmarks
            }

            val result = mutableListOf<Bookmark>()

            result.addAll(bookmarksBeingAdded)
            _lastBookmarks?.forEach { bookmark ->
                if (!bookmarksBeingRemoved.contains(bookmark)) {
                    result.add(bookmark)
                }
            }

            return result
        }

    /**
     * Restores the saved list so isPageBookmarked can answer before the first network response.
     */
    init {
        loadPersistedBookmarks()
    }

    /**
     * The next load runs unconditionally because the ETag is gone; the saved preference and
     * editRequestsCount are left as they are.
     */
    fun clear() {
        _lastBookmarks = null
        eTag = null

        bookmarksBeingAdded.clear()
        bookmarksBeingRemoved.clear()
    }

    /**
     * Skipped while edits are pending; only the finishing edit that brings the count back to zero
     * gets past this check.
     */
    fun refresh() {
        if (editRequestsCount > 0) {
            return
        }
        load { }
    }

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        val currentETag = eTag
        if (currentETag != null) {
            download.setRequestHeader("If-None-Match", currentETag)
        }
        download.setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
            // An edit queued after this GET started makes its response stale, so it is dropped in
            // favour of the merged cached view.
            if (editRequestsCount > 0) {
                this@BookmarksProvider.completion(lastBookmarks)
                return
            }
            // Only 200 or 206 count as data; 304 and errors give null, which leaves _lastBookmarks
            // unchanged.
            val bookmarksResponse = if (success && (download.httpStatusCode == HttpURLConnection.HTTP_OK || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                try {
                    val data = Gson().fromJson<BookmarksResponse>(download.responseAsUTF8String, object : TypeToken<BookmarksResponse>() {}.type)
                    eTag = download.etag
                    data
                } catch (exception: Exception) {
                    Log.error(exception)
                    null
                }
            } else {
                // The token refresh is asynchronous and this listener still reports the cached
                // list at once, so the completion may be called again by the retry or the failure
                // branch.
                if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { authorized ->
                        if (authorized == true) {
                            load(completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            this@BookmarksProvider.completion(lastBookmarks)
                        }
                    }
                }
                null
            }

            if (bookmarksResponse != null) {
                _lastBookmarks = bookmarksResponse.bookmarks
                persistBookmarks()
            }
            this@BookmarksProvider.completion(lastBookmarks)
        }
        })
        downloadQueue.queueDownload(download)
    }

    /**
     * Uses the merged view, so a page being added already counts as bookmarked and one being
     * removed does not.
     */
    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        if (lastBookmarks == null) {
            return false
        }

        lastBookmarks?.forEach {
            if (it.issueUuid == issueUuid && it.pageNumber == pageNumber) {
                return true
            }
        }

        return false
    }

    override fun addBookmark(pageNumber: Int, title: String, issueUuid: String,
                             callback: BookmarksGateway.BookmarksGatewayCallback) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"

        // Gson turns this map into a JSON object with keys description, issue_uuid and
        // page_number.
        val dictionary: HashMap<String, Any> = hashMapOf("description" to title, "issue_uuid" to issueUuid, "page_number" to pageNumber)

        val post = Gson().toJson(dictionary)
        val bytesToUpload = post.toByteArray(charset("UTF-8"))

        download.bytesToUpload = bytesToUpload

        // Placeholder with no thumbnail; because equality ignores the other fields, the listener
        // can remove exactly this entry from the pending list.
        val bookmark = Bookmark(title, issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
        override fun onCompletion(ignored: URLDownload, success: Boolean, e: Exception?) {
            // Decrementing and removing before refresh lets refresh see the new count and keeps
            // the finished bookmark out of the pending overlay.
            editRequestsCount--
            bookmarksBeingAdded.remove(bookmark)

            when {
                (success && download.httpStatusCode / 100 == 2) -> {
                    refresh()
                    callback.onRequestFinished(true)
                }
                download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN -> {
                    // After a successful token refresh the whole add is issued again as a new
                    // request, which registers its own pending entry and count.
                    authorizationTokenRefresher.refresh { authorized ->
                        if (authorized == true) {
                            addBookmark(pageNumber, title, issueUuid, callback)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            callback.onRequestFinished(false)
                        }
                    }
                }
                else -> callback.onRequestFinished(false)
            }
        }
        })

        // Registering before queueing makes the bookmark visible at once and gives the listener's
        // decrement a matching increment.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String,
                                callback: BookmarksGateway.BookmarksGatewayCallback) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"

        // The single issue and page pair is wrapped in a "deletions" array.
        val dictionary: HashMap<String, Any> = hashMapOf(
            "deletions" to listOf(hashMapOf("issue_uuid" to issueUuid, "page_number" to pageNumber))
        )
        val post = Gson().toJson(dictionary)
        val bytesToUpload = post.toByteArray(charset("UTF-8"))

        download.bytesToUpload = bytesToUpload

        // The empty description does not matter because equality uses only issue and page, so this
        // still hides the cached entry.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
        override fun onCompletion(ignored: URLDownload, success: Boolean, e: Exception?) {
            editRequestsCount--
            bookmarksBeingRemoved.remove(bookmark)

            when {
                (success && download.httpStatusCode / 100 == 2) -> {
                    refresh()
                    callback.onRequestFinished(true)
                }
                download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN -> {
                    authorizationTokenRefresher.refresh { authorized ->
                        if (authorized == true) {
                            removeBookmark(pageNumber, issueUuid, callback)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            callback.onRequestFinished(false)
                        }
                    }
                }
                else -> callback.onRequestFinished(false)
            }
        }
        })
        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    @Suppress("UNUSED")
    data class BookmarksResponse(@SerializedName("bookmarks") val bookmarks: List<Bookmark>)

    /**
     * The request is still sent without a token; only an error is logged.
     */
    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val token = userProfile.authorization
        if (token != null) {
            download.setRequestHeader("Authorization", "Bearer $token")
        } else {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }
        return download
    }

    /**
     * With nothing saved, getString returns null and Gson returns null for null input, so the
     * cache stays null.
     */
    private fun loadPersistedBookmarks() {
        _lastBookmarks = Gson().fromJson(preferences.getString(savedBookmarksKey, null), object : TypeToken<List<Bookmark>>() {}.type)
    }

    /**
     * Saves only the server list, not pending edits.
     */
    private fun persistBookmarks() {
        preferences.edit {
            putString(savedBookmarksKey, Gson().toJson(_lastBookmarks))
        }
    }

    companion object {
        private const val savedBookmarksKey = "saved_bookmarks"
    }
}
