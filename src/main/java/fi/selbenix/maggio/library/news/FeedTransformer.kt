package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage

/**
 * Runs the news config's feed filter function (JavaScript) over feed and article JSON before it
 * is parsed.
 *
 * The script defines `filterFeed(feed, context)`, called with a feed object, and may define
 * `filterArticle(article, context)`, called with a single article document; each returns the
 * object to use instead. `context` holds `feedId` (the feed's identifier, or null), `analytics`
 * (the analytics context) and `state` (the shared state, each value as a UTF-8 string).
 * A script that lacks the function, fails or returns nothing leaves the text as it was (null).
 */
class FeedTransformer(
    private val filterFunctionJs: String,
    private val analyticsContextProvider: AnalyticsContextProvider?,
    private val sharedStateStorage: SharedStateStorage? = null,
) {
    /** A string handed to the script. */
    interface JSStringProvider {
        fun getString(): String
    }

    /** The transformed feed JSON, or null when the feed stays as it is. */
    fun transform(feedJson: String, feedId: String?): String? = run("filterFeed", feedJson, feedId)

    /** The transformed article JSON, or null when the article stays as it is. */
    fun transformArticle(articleJson: String): String? = run("filterArticle", articleJson, null)

    private fun context(feedId: String?): String {
        val state = sharedStateStorage?.let { storage ->
            storage.keys.associateWith { key -> storage.get(key)?.let { String(it, Charsets.UTF_8) } }
        } ?: emptyMap()
        return Gson().toJson(
            mapOf(
                "feedId" to feedId,
                "analytics" to (analyticsContextProvider?.analyticsContext() ?: emptyMap<String, Any>()),
                "state" to state,
            )
        )
    }

    private fun run(functionName: String, input: String, feedId: String?): String? {
        val engine = JavaScriptEngine()
        return try {
            engine.set("transformInput", JSStringProvider::class.java, stringProvider(input))
            engine.set("transformContext", JSStringProvider::class.java, stringProvider(context(feedId)))
            val script = """
                $filterFunctionJs
                (typeof $functionName === 'function')
                    ? JSON.stringify($functionName(JSON.parse(transformInput.getString()), JSON.parse(transformContext.getString())))
                    : null
            """
            (engine.evaluate(script) as? String)?.takeUnless { it.isBlank() || it == "undefined" || it == "null" }
        } catch (e: Throwable) {
            Log.error("Feed filter function $functionName failed: $e")
            null
        } finally {
            engine.close()
        }
    }

    private fun stringProvider(value: String) = object : JSStringProvider {
        override fun getString(): String = value
    }
}
