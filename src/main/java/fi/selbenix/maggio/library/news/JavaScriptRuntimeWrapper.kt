/*
 * Runs scripts in a JavaScript engine and gives them a blocking `fetch(url)` that makes an HTTP
 * request through Cronet and returns the outcome as a JSON string. The init block registers the
 * fetch object and defines the global `fetch` before any caller can evaluate its own scripts. For
 * each request, the tab whose news feed URL equals the requested URL is looked up, and an
 * Authorization header is added when that feed's auth mode asks for one. Tokens come from the
 * OAuth2 login manager or the entitlements provider reached through Provider.async, so no header
 * is sent while those services are unavailable.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.json.JSONObject

/**
 * Wraps a JavaScript engine and exposes a `fetch` function to scripts that is
 * backed by Cronet requests with the matching feed's authorization header.
 */
@Suppress("DEPRECATION")
class JavaScriptRuntimeWrapper(
    private val config: AppConfig,
    private val cronetEngine: CronetEngine,
) {

    val jsEngine: JavaScriptEngine = JavaScriptEngine()

    val customFetchInterface: CustomFetchInterface =
        object : CustomFetchInterface {

            // Returns "Bearer <token>" for the first matching feed, or null when no feed matches,
            // the feed uses no authorization, or no token can be obtained.
            private fun authHeader(url: URL): String? {
                val configurations = config.tabConfigurations
                val sectionUrl =
                    config.newsConfig?.sectionBaseUrl?.let { sectionBaseUrlString ->
                        URL(sectionBaseUrlString)
                    }

                // Matching uses URL equality. A relative feed URL such as "feeds/top.json" is
                // resolved against the section base URL before comparing, and it is skipped when
                // no section base URL is configured.
                val relevantUrlConfig =
                    configurations.firstOrNull { tabConfiguration: TabConfiguration ->
                        val feedConfig = tabConfiguration.newsFeedConfig
                        if (feedConfig == null) {
                            return@firstOrNull false
                        }
                        // A relative feed URL has no protocol, so URL() refuses it.
                        val feedUrl = try { URL(feedConfig.url) } catch (e: MalformedURLException) { null }
                        if (feedUrl == null) {
                            if (sectionUrl == null) {
                                return@firstOrNull false
                            }
                            val expandedFeedUrl = URL(sectionUrl, feedConfig.url)
                            if (expandedFeedUrl == url) {
                                return@firstOrNull true
                            }
                            return@firstOrNull false
                        }
                        return@firstOrNull url == feedUrl
                    } ?: return null

                // The non-null assertion holds because the predicate only accepts tabs whose
                // newsFeedConfig is non-null.
                val authorizationMode: NewsFeedClientConfiguration.AuthRefreshMode =
                    relevantUrlConfig.newsFeedConfig!!.authRefreshMode

                if (
                    authorizationMode == NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization
                ) {
                    return null
                }

                // Only the two sending modes reach this point; any other mode throws.
                val source =
                    when (authorizationMode) {
                        is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization ->
                            authorizationMode.source
                        is NewsFeedClientConfiguration.AuthRefreshMode
                        .SendAuthorizationNoHiddenRefresh -> authorizationMode.source
                        else -> throw NoWhenBranchMatchedException()
                    }

                // runBlocking waits for the suspending token calls on the current thread, which is
                // the worker thread started by customFetch.
                @Suppress("RichieNoWhen")
                val jwt: String? =
                    when (source) {
                        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID ->
                            runBlocking { getOauth2LoginManager()?.idToken() }
                        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS ->
                            runBlocking { getOauth2LoginManager()?.accessToken() }
                        NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN ->
                            getEntitlementsProvider()?.jwt
                    }

                if (jwt == null) {
                    Log.warn("URL $url requires authorization header but we don't have a token")
                    return null
                }

                return "Bearer $jwt"
            }

            private fun connectionFromURL(url: URL): HttpURLConnection {
                // The header has to be set before connect(), because request properties cannot be
                // changed once the connection is open.
                val connection = cronetEngine.openConnection(url) as HttpURLConnection
                authHeader(url)?.let { connection.setRequestProperty("Authorization", it) }
                connection.useCaches = true
                connection.connect()
                return connection
            }

            // For status 400 or above the body is read from errorStream, since inputStream fails
            // on error responses. A null stream yields an empty string, and the bytes are decoded
            // as UTF-8.
            private fun downloadString(connection: HttpURLConnection): String {
                return ByteArrayOutputStream()
                    .also { outputStream ->
                        val inputStream =
                            if (connection.responseCode >= 400) connection.errorStream
                            else connection.inputStream
                        inputStream?.let { download(it, outputStream) }
                    }
                    .toByteArray()
                    .toString(Charsets.UTF_8)
            }

            // Performs the request on a separate thread and blocks until its JSON result is ready.
            override fun customFetch(url: String): String {
                // The queue hands the single result from the worker thread to the caller, and
                // take() blocks the calling script until add() runs.
                val result = LinkedBlockingQueue<String>()
                Thread {
                        val maybeJsonBody: String =
                            try {
                                val connection = connectionFromURL(URL(url))

                                // responseCode is queried before the body is read.
                                val statusCode: Int = connection.responseCode
                                val body: String = downloadString(connection)

                                // A successful call produces
                                // {"response":{"status":404,"body":"..."}}, so HTTP errors still
                                // arrive here with their status and body.
                                val json =
                                    Collections.singletonMap(
                                            "response",
                                            mapOf(Pair("status", statusCode), Pair("body", body)),
                                        )
                                        .let { Gson().toJson(it) }
                                json
                            } catch (e: Exception) {
                                Log.error(e)
                                // Exceptions become {"errorDescription":"..."} instead of a
                                // response object, so scripts can tell a failed request from an
                                // HTTP error by the top-level key.
                                val fallback =
                                    Collections.singletonMap("errorDescription", e.toString())
                                        .let { Gson().toJson(it) }
                                Log.warn("Error response from fetch: $fallback")
                                fallback
                            }
                        result.add(maybeJsonBody)
                    }
                    .start()

                return result.take()
            }
        }

    init {
        // This registration must come first, because the fetch wrapper script below calls
        // fetchObject.
        jsEngine.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)

        evaluateScript(
            script =
                """var fetch = function(url) {
                return fetchObject.customFetch(url);
            }"""
        )
    }

    /**
     * item.toString() is quoted as a JS string literal and then parsed, so it must produce JSON
     * text. For example, name "article" gives `var article = JSON.parse("{...}");`, with the name
     * inserted unchanged.
     */
    fun setJSContextObject(item: Any, name: String) {
        val jsonString = JSONObject.quote(item.toString())
        val js = "var $name = JSON.parse($jsonString);"
        evaluateScript(script = js)
    }

    fun evaluateScript(script: String): Any? {
        @Suppress("ForbiddenMethodCall") return jsEngine.evaluate(script)
    }

    /**
     * Returns null until Provider.async is available.
     */
    fun getEntitlementsProvider(): EntitlementsProvider? {
        val appServices = Provider.async ?: return null
        return appServices.entitlementsProvider
    }

    fun getOauth2LoginManager(): OAuth2LoginManager? {
        val appServices = Provider.async ?: return null
        return appServices.oauth2LoginManager
    }
}
