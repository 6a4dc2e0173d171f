/*
 * Reads optional URL-content settings from a JSON object into an immutable value holding the URL,
 * an optional token source, a token fragment key and two loading flags; parse returns null when no
 * URL is given.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.optStringOrNull
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

data class UrlContent(
    val url: URL,
    val requestToken: TokenSource?,
    val tokenFragmentKey: String?,
    val noPreload: Boolean,
    val loadOnce: Boolean,
) {

    companion object {

        @Throws(MalformedURLException::class)
        fun parse(content: JSONObject): UrlContent? {
            content.optStringOrNull("url_content")?.let { url ->
                val requestToken: TokenSource? = content.optStringOrNull("url_content_request_token")?.let {
                    // A token string that matches no TokenSource value gives a null requestToken
                    // rather than an error.
                    TokenSource.values().firstOrNull { source -> source.value == it }
                }
                val tokenFragmentKey = content.optStringOrNull("url_content_token_fragment_key")
                // Absent flags read as false.
                val noPreload = content.optBoolean("url_content_no_preload")
                val loadOnce = content.optBoolean("url_content_load_once")

                // URL(url) throws MalformedURLException for an unparsable string, which parse
                // passes on to its caller.
                return UrlContent(
                    url = URL(url),
                    requestToken = requestToken,
                    tokenFragmentKey = tokenFragmentKey,
                    noPreload = noPreload,
                    loadOnce = loadOnce
                )
            }
            return null
        }
    }

    /**
     * value is the JSON string that parse matches.
     */
    enum class TokenSource(val value: String) {
        OAUTH2_ACCESS("oauth2_access"),
    }
}
