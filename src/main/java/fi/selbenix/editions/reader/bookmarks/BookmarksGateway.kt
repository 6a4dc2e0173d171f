package fi.selbenix.editions.reader.bookmarks

/**
 * Where the reader keeps page bookmarks. Pages are named by page number and the issue's uuid.
 * Adding and removing report through the callback whether the change was stored.
 */
interface BookmarksGateway {
    fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean

    fun addBookmark(pageNumber: Int, title: String, issueUuid: String, callback: BookmarksGatewayCallback)

    fun removeBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGatewayCallback)

    fun interface BookmarksGatewayCallback {
        fun onRequestFinished(success: Boolean)
    }
}
