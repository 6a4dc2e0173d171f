package fi.selbenix.maggio.library.news

/**
 * Makes article openers for the current activity; null when the app has no configuration yet.
 */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
