/*
 * Runs a publisher script in a JavaScript runtime and turns its output into batches of news
 * article sequence members. Construction launches a job that builds an init context, publishes it
 * to the runtime as the JSON object init_context and then evaluates the script. Each nextBatch
 * call waits for that job, calls the script's nextBatch() and parses the returned JSON string. Any
 * script, type or parse failure is logged and yields an empty list instead of an exception.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import java.lang.reflect.Type
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsArticleSequenceJavaScriptSource(
    val asjs: String,
    val config: AppConfig,
    val javaScriptRuntimeWrapper: JavaScriptRuntimeWrapper,
    val navigationSource: NavigationSource,
    publisherId: String,
    val sectionFeedUrl: String?,
    val sectionFeedJsonPath: String?,
    val sectionFeedArticleIndex: Int?,
    val analyticsContext: Map<String, Any>,
    scope: CoroutineScope,
    shouldDisableSwiper: Boolean,
) : NewsArticleSequenceSource {

    data class InitContext(
        @SerializedName("app_config")
        val appConfig: ASJSAppConfig,
        @SerializedName("publisher_id")
        val publisherID: String,
        @SerializedName("navigation_source")
        val navigationSource: String,
        @SerializedName("section_feed_url")
        val sectionFeedUrl: String?,
        @SerializedName("section_feed_json")
        val sectionFeedJson: String?,
        @SerializedName("section_feed_article_index")
        val sectionFeedArticleIndex: Int?,
        @SerializedName("analytics_context")
        @JsonAdapter(AnalyticsSerializer::class)
        val analyticsContext: Map<String, Any?>,
    ) {
        /**
         * A new Gson runs on each read, so keys follow the SerializedName values (publisherID is
         * written as publisher_id) and the analytics map goes through AnalyticsSerializer.
         */
        val asJSON: String
            get() = Gson().toJson(this)
    }

    class ASJSAppConfig(
        @SerializedName("tab_groups")
        var tabGroups: Array<TabGroupConfig>?,
        @SerializedName("tabs_configuration")
        var tabConfigurations: Array<TabConfiguration>
    )

    val initJob: Job = scope.launch {
        /**
         * The !! requires tab configurations; if they are null, the job ends with an exception
         * before the context is published or the script is run.
         */
        val asjsAppConfig = ASJSAppConfig(config.tabGroups, config.tabConfigurations!!)
        /**
         * With the swiper disabled, the script receives tab_groups as null rather than the
         * configured groups.
         */
        if (shouldDisableSwiper) {
            asjsAppConfig.tabGroups = null
        }

        /**
         * The disk read runs on the file-system context; section_feed_json carries the file's
         * contents, not its path.
         */
        val initContext = withContext(CoroutineContexts.fs) {
            InitContext(
                asjsAppConfig,
                publisherId,
                navigationSource.stringRepresentation(),
                sectionFeedUrl,
                sectionFeedJsonPath?.let { Helpers.loadStringFromDisk(File(it)) },
                sectionFeedArticleIndex,
                analyticsContext
            )
        }

        /**
         * This has to come before evaluateScript so the script can already read init_context while
         * it is evaluated.
         */
        javaScriptRuntimeWrapper.setJSContextObject(initContext.asJSON, "init_context")

        /**
         * Catching Throwable lets the job complete normally after a script error, so nextBatch
         * still runs and falls back per call.
         */
        try {
            javaScriptRuntimeWrapper.evaluateScript(asjs)
        } catch (error: Throwable) {
            Log.error("Error initializing ASJS: $error")
            RichieErrorReporting.sendErrorReport(
                "ASJS: Initialization failed",
                "Context",
                Collections.singletonMap("error", error)
            )
        }
    }

    override suspend fun nextBatch(): List<NewsArticleSequenceMember> = withContext(CoroutineContexts.network) {
        // join only waits for completion and returns whether initialization succeeded or failed.
        initJob.join()

        // Each failure branch resumes once with an empty list and returns, so the continuation is
        // never resumed twice.
        suspendCoroutine { continuation ->
            val result: Any? = try {
                javaScriptRuntimeWrapper.evaluateScript("nextBatch()")
            } catch (error: Throwable) {
                Log.error("Error from ASJS: $error")
                continuation.resume(emptyList())
                return@suspendCoroutine
            }

            // The script must return a JSON-encoded string; a JavaScript array or object is
            // reported as invalid.
            if (result !is String) {
                Log.error("Invalid ASJS return type: $result")
                RichieErrorReporting.sendErrorReport(
                    "ASJS: nextBatch returned invalid value",
                    "Context",
                    Collections.singletonMap("result", result)
                )
                continuation.resume(emptyList())
                return@suspendCoroutine
            }

            // The TypeToken keeps the element type, so Gson builds NewsArticleSequenceMember
            // objects rather than maps.
            val listType: Type = object : TypeToken<ArrayList<NewsArticleSequenceMember>>() {}.type
            val members = try {
                Gson().fromJson<ArrayList<NewsArticleSequenceMember>>(result, listType)
            } catch (error: JsonParseException) {
                Log.error("Invalid ASJS return value: $error")
                continuation.resume(emptyList())
                return@suspendCoroutine
            }
            continuation.resume(members)
        }
    }
}
