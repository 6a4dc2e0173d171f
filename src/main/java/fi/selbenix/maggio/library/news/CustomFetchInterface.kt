package fi.selbenix.maggio.library.news

/**
 * The object that JavaScriptRuntimeWrapper hands to scripts as `fetchObject`; its customFetch
 * downloads a URL and answers with the response as a JSON string.
 */
interface CustomFetchInterface {
    fun customFetch(url: String): String
}
