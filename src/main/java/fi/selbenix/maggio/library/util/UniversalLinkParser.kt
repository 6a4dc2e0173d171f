/*
 * Turns a link string into a typed UniversalLinkParserResult by running a caller-supplied
 * JavaScript parser in an embedded engine. Each tryParse call evaluates the script together with a
 * call to its parse function on the quoted link, then reads the JSON text that comes back. The
 * result_type field picks one of several local builders, which read the remaining fields into a
 * result. A non-string result, an unknown type or a missing key field gives None, and parse turns
 * any exception into None as well. One engine is shared by every call on the instance, and close
 * and invalidate both close it.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONObject

class UniversalLinkParser(val universalLinkParserJs: String) : AutoCloseable {

    /**
     * Created once per parser and reused, so the script text is evaluated again alongside each
     * parse call rather than loaded once.
     */
    private val jsEngine = JavaScriptEngine()

    /**
     * This can throw, for example from JSONObject on malformed output, from getString on a missing
     * key or from URL on a bad address; parse is the wrapper that catches these.
     */
    private fun tryParse(link: String): UniversalLinkParserResult {
        // The link is passed as an escaped JS string literal so it cannot alter the script
        val evaluateResult =
            jsEngine
                .evaluate("$universalLinkParserJs \n JSON.stringify(parse(${JSONObject.quote(link)}));")
                .let { it as? String }
                ?: return UniversalLinkParserResult.None

        // These guard strings stop empty or absent parser output from reaching JSONObject, where
        // it would throw.
        if (evaluateResult.isBlank() || evaluateResult == "null" || evaluateResult == "undefined") {
            return UniversalLinkParserResult.None
        }

        val js = JSONObject(evaluateResult)
        // optString gives an empty string when result_type is absent, which falls through to the
        // else branch and yields None.
        val resultType = js.optString("result_type")

        if (resultType == "none") {
            return UniversalLinkParserResult.None
        }

        fun parseUrlEdition(): UniversalLinkParserResult {
            // When both keys are present, id takes precedence and title is ignored.
            if (js.has("id")) {
                val id = js.optString("id")
                // The page_number field defaults to 1 when it is absent or not numeric.
                val pageNumber = js.optInt("page_number", 1)
                return UniversalLinkParserResult.Edition.Id(id, pageNumber)
            }

            if (js.has("title")) {
                val title = js.optString("title")
                val productTag = js.optString("product_tag")
                val pageNumber = js.optInt("page_number", 1)
                return UniversalLinkParserResult.Edition.Title(title, productTag, pageNumber)
            }

            return UniversalLinkParserResult.None
        }

        fun parseSectionFront(): UniversalLinkParserResult {
            if (js.has("id")) {
                val id = js.getString("id")
                return UniversalLinkParserResult.SectionFront(id)
            }

            if (js.has("url")) {
                val urlJs = js.getJSONObject("url")

                val path = urlJs.optString("path")

                // When params is missing, the "{}" fallback makes Gson return an empty map, so
                // params is never null.
                @Suppress("UNCHECKED_CAST")
                val params =
                    Gson().fromJson(urlJs.optJSONObject("params")?.toString() ?: "{}", HashMap::class.java) as? Map<String, String>
                        ?: emptyMap<String, String>()

                // The original link is kept next to the parsed path and params.
                return UniversalLinkParserResult.SectionFrontUrl(path, params, link)
            }

            return UniversalLinkParserResult.None
        }

        fun parseArticle(): UniversalLinkParserResult {
            if (js.has("id")) {
                val id = js.getString("id")
                return UniversalLinkParserResult.Article(id)
            }

            return UniversalLinkParserResult.None
        }

        fun parseWebViewAsset(): UniversalLinkParserResult {
            if (js.has("name")) {
                val name = js.optString("name")
                val fragment = StringKt.ifNotNullOrBlank(js.optString("fragment"))

                return UniversalLinkParserResult.WebViewAsset(name, fragment)
            }

            return UniversalLinkParserResult.None
        }

        fun parseLiveAudio(): UniversalLinkParserResult {
            if (js.has("url")) {
                // Only url is checked, but title is read with getString, so a missing title throws
                // and parse returns None.
                val title = js.getString("title")
                val url = js.getString("url")
                val isLive = js.optBoolean("is_live", false)
                val isFullPlayer = js.optBoolean("full_player", false)
                val description = StringKt.ifNotNullOrBlank(js.optString("subtitle"))
                // A blank or missing miniplayer_title falls back to the title.
                val miniplayerTitle = StringKt.ifNotNullOrBlank(js.optString("miniplayer_title")) ?: title
                val coverArtUrlStr = StringKt.ifNotNullOrBlank(js.optString("cover_art_url"))
                // A malformed cover_art_url makes URL throw, which also ends in None through
                // parse.
                val coverArtUrl = if (coverArtUrlStr != null) URL(coverArtUrlStr) else null
                return UniversalLinkParserResult.LiveAudio(
                    url = url,
                    isLive = isLive,
                    fullPlayer = isFullPlayer,
                    title = title,
                    subtitle = description,
                    miniplayerTitle = miniplayerTitle,
                    coverArtUrl = coverArtUrl
                )
            }

            return UniversalLinkParserResult.None
        }

        fun parseSectionAsset(): UniversalLinkParserResult {
            if (js.has("name")) {
                val name = js.optString("name")
                return UniversalLinkParserResult.SectionAsset(name)
            }

            return UniversalLinkParserResult.None
        }

        fun parsePodcastEpisode(): UniversalLinkParserResult {
            if (js.has("id")) {
                val id = js.getString("id")
                return UniversalLinkParserResult.PodcastEpisode(id)
            }

            return UniversalLinkParserResult.None
        }

        fun parsePodcastSeries(): UniversalLinkParserResult {
            if (js.has("url")) {
                val url = js.getString("url")
                return UniversalLinkParserResult.PodcastSeries(url)
            }

            return UniversalLinkParserResult.None
        }

        // Each known result_type string maps to one builder; for example "podcast_episode_guid"
        // with an id gives PodcastEpisode(id), and any other type gives None.
        return when (resultType) {
            "edition" -> parseUrlEdition()
            "section_front" -> parseSectionFront()
            "article" -> parseArticle()
            "web_view_asset" -> parseWebViewAsset()
            "audio" -> parseLiveAudio()
            "section_asset" -> parseSectionAsset()
            "podcast_episode_guid" -> parsePodcastEpisode()
            "podcast_feed_channel_link" -> parsePodcastSeries()
            else -> UniversalLinkParserResult.None
        }
    }

    /**
     * Delegating to invalidate lets the parser be used with Kotlin's use block.
     */
    override fun close() {
        invalidate()
    }

    fun invalidate() {
        jsEngine.close()
    }

    fun parse(link: String): UniversalLinkParserResult {
        return try {
            tryParse(link)
        } catch (e: Exception) {
            Log.debug("Error evaluating js " + e)
            UniversalLinkParserResult.None
        }
    }
}
