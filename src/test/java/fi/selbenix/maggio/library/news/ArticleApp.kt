package fi.selbenix.maggio.library.news

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The whole app against the stand-in server with its sample data, and the app-config keys that
 * reading articles needs (the article view shows only in the "with_buttons" navigation mode, with
 * an article sequence script and a top bar).
 */
object ArticleApp {
    /** The app-config keys that articles read, laid over the sample config. */
    val ARTICLE_CONFIG_KEYS = JSONObject(
        """{
        "navigation_mode": "with_buttons",
        "article_asset_feed": "${'$'}{BASE_URL}/news/article-assets/feed.json",
        "news_cache_config": {"manual_enabled": true, "manual_explanation": "Download the latest news to read them without a connection."},
        "news": {
          "articles_base_url": "${'$'}{BASE_URL}/news/articles/",
          "news_feed_config": {}
        },
        "top_bar": {
          "share": {"icon": "settings-icon", "icon_colors": "212121"},
          "bookmark": {
            "selected": {"icon": "settings-icon", "icon_colors": "1E88E5"},
            "unselected": {"icon": "settings-icon", "icon_colors": "212121"}
          },
          "article_right_side_items": ["bookmark", "share"]
        }
        }""",
    ).also { it.getJSONObject("news").put("asjs", File("../stubs/server/data/news/articles/sequence.js").readText()) }

    lateinit var stub: StubServer
    private var previousServer: String? = null

    /** Starts the stand-in server on a copy of its data folder whose app config has [ARTICLE_CONFIG_KEYS]. */
    fun startServer(extraKeys: JSONObject? = null) {
        val data = Files.createTempDirectory("stand-in-data").toFile()
        File("../stubs/server/data").copyRecursively(data)
        val configFile = File(data, "appconfig/default.json")
        val config = JSONObject(configFile.readText())
        merge(config, ARTICLE_CONFIG_KEYS)
        extraKeys?.let { merge(config, it) }
        configFile.writeText(config.toString())
        stub = StubServer.start(0, data)
        previousServer = System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
    }

    fun stopServer() {
        stub.stop()
        System.setProperty(LibraryApplication.SERVER_PROPERTY, previousServer ?: "")
    }

    private fun merge(into: JSONObject, from: JSONObject) {
        for (key in from.keys()) {
            val value = from.get(key)
            val existing = into.opt(key)
            if (value is JSONObject && existing is JSONObject) merge(existing, value) else into.put(key, value)
        }
    }

    /** The launcher opens the library, as a user starts the app. */
    fun launchLibrary(): ActivityScenario<LibraryActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val started = ActivityScenario.launch(LaunchActivity::class.java).use {
            waitFor { shadowOf(app).nextStartedActivity }
        }
        return ActivityScenario.launch<LibraryActivity>(started).also { idle(1000) }
    }

    /** Opens an article by its publisher id, as a link or a notification does. */
    fun openArticle(publisherId: String) {
        var opened: Boolean? = null
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!
            .openArticleId(publisherId, fi.selbenix.maggio.library.ui.NavigationSource.UniversalLink(null), false, false) { opened = it }
        waitFor { opened }
    }

    fun articleFragment(activity: FragmentActivity): NewsArticleFragment? =
        activity.supportFragmentManager.findFragmentByTag("NewsArticleFragment") as? NewsArticleFragment

    /** What the article view's WebView client answers for [url], asked off the main thread as the WebView does. */
    fun intercept(webView: WebView, url: String): Pair<String?, String>? {
        var answer: Result<Pair<String?, String>?>? = null
        Thread {
            answer = runCatching {
                shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))
                    ?.let { it.mimeType to it.data.readBytes().decodeToString() }
            }
        }.start()
        return waitFor { answer }.getOrThrow()
    }

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Runs the main looper until [get] gives a value, for at most 30 s of real time. */
    fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return get() ?: error("timed out in state ${Provider.static.standaloneState.state.value}")
    }
}
