/*
 * Reads one JSON configuration text into an existing AppConfig, setting its fields one section at
 * a time: colors, tab-bar styling, news, tabs, top and bottom bars, miniplayer, books, OAuth2,
 * error-asset mapping, disabled SDKs and the raw push-notification object. parse is the only
 * public entry point. It calls the private parsers in a fixed order because later steps read
 * fields that earlier steps wrote, such as the tab-bar title colors and the tab list. Every color
 * goes through colorGroupParser, which accepts either one color string or a dark/light object and
 * can fall back to a given ColorGroup. Any exception stops the run and is logged, leaving earlier
 * fields set.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.StandaloneSDKIntegration
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupKt
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TopBarButtonId
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.ArticleConfig
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.IdentifiedButtonConfig
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.SectionConfig
import fi.selbenix.maggio.library.ui.config.StatusBarStyle
import fi.selbenix.maggio.library.ui.config.StatusBarStyles
import fi.selbenix.maggio.library.ui.config.TitleConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarButton
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.TypefaceFactory
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only a Context, used for color resources and display metrics. One instance can parse
 * several texts; each call writes into the AppConfig passed to it.
 */
public class AppConfigParser(
    private val context: Context,
) {
    /**
     * Builds AppColorConfiguration from top-level keys of the root object. An absent key yields
     * the resource color or 0. A present key whose object lacks dark or light also yields that
     * fallback, because colorGroupParser returns null there. A malformed color string throws from
     * Color.parseColor and aborts the whole parse. This must run before parseUIConfiguration,
     * which reads the tab-bar title colors stored here.
     */
    private fun parseColorsConfiguration(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        val newsTitleColor = getColorWithFallBack("news_title_color", json, context.getColor(R.color.m_latest_issues_news_title_color))
        val libraryTintColor = getColorWithFallBack("library_tint_color", json, context.getColor(R.color.m_default_color_accent))
        // A fallback of 0, used here and for the other plain-int fallbacks, becomes
        // ColorGroup(color = 0) instead of a resource color.
        val newsBackgroundColor = getColorWithFallBack("news_background_color", json, 0)
        val thumbnailTitleColor =
            getColorWithFallBack(
                "thumbnail_title_color",
                json,
                context.getColor(R.color.m_main_latest_issues_issue_title_color),
            )
        val libraryBackgroundColor = getColorWithFallBack("library_background_color", json, context.getColor(R.color.m_window_bg_color))
        val productBackgroundColor = getColorWithFallBack("product_background_color", json, 0)
        val primaryButtonTextColor = getColorWithFallBack("primary_button_text_color", json, context.getColor(R.color.m_button_text))
        val primaryButtonTintColor = getColorWithFallBack("primary_button_tint_color", json, context.getColor(R.color.m_button_background))
        val purchaseButtonTextColor = getColorWithFallBack("purchase_button_text_color", json, context.getColor(R.color.m_special_button_text))
        val purchaseButtonTintColor =
            getColorWithFallBack(
                "purchase_button_tint_color",
                json,
                context.getColor(R.color.m_special_button_background),
            )
        val mainIssuesBackgroundColor =
            getColorWithFallBack(
                "main_issues_background_color",
                json,
                context.getColor(R.color.m_main_latest_issues_gradient_background_2),
            )
        val secondaryIssuesTitleColor =
            getColorWithFallBack(
                "secondary_issues_title_color",
                json,
                context.getColor(R.color.m_secondary_latest_issues_title_color),
            )
        val issueDetailBackgroundColor = getColorWithFallBack("issue_detail_background_color", json, 0)
        val primaryButtonBackgroundColor = getColorWithFallBack("primary_button_background_color", json, 0)
        val purchaseButtonBackgroundColor = getColorWithFallBack("purchase_button_background_color", json, 0)
        val secondaryIssuesBackgroundColor = getColorWithFallBack("secondary_issues_background_color", json, 0)
        val primaryButtonDisabledTextColor =
            getColorWithFallBack(
                "primary_button_disabled_text_color",
                json,
                context.getColor(R.color.m_button_text_disabled),
            )
        val purchaseButtonDisabledTextColor =
            getColorWithFallBack(
                "purchase_button_disabled_text_color",
                json,
                context.getColor(R.color.m_special_button_text),
            )
        val librarySegmentedControlTintColor =
            getColorWithFallBack(
                "library_segmented_control_tint_color",
                json,
                context.getColor(R.color.m_default_color_accent),
            )
        val primaryButtonHighlightedTextColor =
            getColorWithFallBack(
                "primary_button_highlighted_text_color",
                json,
                context.getColor(R.color.m_button_text),
            )
        val purchaseButtonHighlightedTextColor =
            getColorWithFallBack(
                "purchase_button_highlighted_text_color",
                json,
                context.getColor(R.color.m_special_button_text),
            )
        // This calls colorGroupParser directly with a ColorGroup default. The result matches
        // getColorWithFallBack, since colorGroupParser also returns the default when the key is
        // missing.
        val tabBarBackgroundColor =
            colorGroupParser(
                "tab_bar_background_color",
                json,
                ColorGroup(context.getColor(R.color.m_tab_bar_background)),
            )
        val tabBarTintColor = getColorWithFallBack("tab_bar_tint_color", json, context.getColor(R.color.m_tab_bar_title))
        val tabBarSelectionViewColor =
            getColorWithFallBack(
                "tab_bar_selection_view_color",
                json,
                context.getColor(R.color.m_tab_bar_indicator),
            )
        val tabBarSelectedItemTitleColor =
            getColorWithFallBack("tab_bar_selected_item_title_color", json, context.getColor(R.color.m_tab_bar_title))
        val tabBarSelectedItemTintColor =
            getColorWithFallBack("tab_bar_selected_item_tint_color", json, context.getColor(R.color.m_tab_bar_indicator))
        val tabBarUnselectedItemTintColor =
            getColorWithFallBack("tab_bar_unselected_item_tint_color", json, context.getColor(R.color.m_tab_bar_title_unselected))
        val tabBarUnselectedItemTitleColor =
            getColorWithFallBack(
                "tab_bar_unselected_item_title_color",
                json,
                context.getColor(R.color.m_tab_bar_title_unselected),
            )
        val tabBarSelectionViewBackgroundColor =
            getColorWithFallBack("tab_bar_selection_view_background_color", json, 0)

        // Example: ["FF0000","00FF00"] becomes "#FF0000" and "#00FF00", giving a two-entry int
        // list. Entries are expected without a leading #, because one is prepended and parseColor
        // rejects "##…".
        val colorGradient = ArrayList<Int>()
        if (json.has("main_issues_background_gradient_colors")) {
            // has() was true, so getJSONArray returns an array here or throws if the value is some
            // other type. The null-safe calls below only cover the helper's nullable return type.
            val gradientColors = getJSONArray("main_issues_background_gradient_colors", json)
            val colorCount = gradientColors?.length() ?: 0
            for (i in 0..<colorCount) {
                val color = "#" + gradientColors?.getString(i)
                colorGradient.add(Color.parseColor(color))
            }
        } else {
            // Without the key the gradient is a single 0 entry, so the array handed on is never
            // empty.
            colorGradient.add(0)
        }
        val tabBarColorConfiguration =
            TabBarColorConfiguration(
                tabBarBackgroundColor = tabBarBackgroundColor,
                tabBarTintColor = tabBarTintColor,
                tabBarSelectionViewColor = tabBarSelectionViewColor,
                tabBarSelectedItemTitleColor = tabBarSelectedItemTitleColor,
                tabBarSelectedItemTintColor = tabBarSelectedItemTintColor,
                tabBarUnselectedItemTintColor = tabBarUnselectedItemTintColor,
                tabBarUnselectedItemTitleColor = tabBarUnselectedItemTitleColor,
                tabBarSelectionViewBackgroundColor = tabBarSelectionViewBackgroundColor,
            )
        // Reader colors live in the nested maggio_reader object and are resolved separately.
        val readerColorConfiguration = parseReaderColorsConfiguration(json)
        appConfig.colorsConfiguration =
            AppColorConfiguration(
                newsTitleColor = newsTitleColor,
                libraryTintColor = libraryTintColor,
                newsBackgroundColor = newsBackgroundColor,
                thumbnailTitleColor = thumbnailTitleColor,
                libraryBackgroundColor = libraryBackgroundColor,
                productBackgroundColor = productBackgroundColor,
                primaryButtonTextColor = primaryButtonTextColor,
                primaryButtonTintColor = primaryButtonTintColor,
                purchaseButtonTextColor = purchaseButtonTextColor,
                purchaseButtonTintColor = purchaseButtonTintColor,
                mainIssuesBackgroundColor = mainIssuesBackgroundColor,
                secondaryIssuesTitleColor = secondaryIssuesTitleColor,
                issueDetailBackgroundColor = issueDetailBackgroundColor,
                primaryButtonBackgroundColor = primaryButtonBackgroundColor,
                purchaseButtonBackgroundColor = purchaseButtonBackgroundColor,
                secondaryIssuesBackgroundColor = secondaryIssuesBackgroundColor,
                primaryButtonDisabledTextColor = primaryButtonDisabledTextColor,
                purchaseButtonDisabledTextColor = purchaseButtonDisabledTextColor,
                librarySegmentedControlTintColor = librarySegmentedControlTintColor,
                primaryButtonHighlightedTextColor = primaryButtonHighlightedTextColor,
                purchaseButtonHighlightedTextColor = purchaseButtonHighlightedTextColor,
                mainIssuesBackgroundGradientColors = colorGradient.toIntArray(),
                tabBarColorConfiguration = tabBarColorConfiguration,
                readerColorConfiguration = readerColorConfiguration,
            )
    }

    /**
     * Uses maggio_reader.active_spread_tint_color when both the object and the key exist, and
     * otherwise the spread-selection-frame resource color. The int fallback inside the branch is
     * the same resource, so a missing or partial value and an absent key end at one default.
     * getJSONObject throws if maggio_reader is present but not an object.
     */
    private fun parseReaderColorsConfiguration(json: JSONObject): ReaderColorConfiguration {
        val defaultSelectionFrameColor = ColorGroup(context.getColor(R.color.m_spread_selection_frame_color))
        val tintColor =
            if (json.has("maggio_reader") && json.getJSONObject("maggio_reader").has("active_spread_tint_color")) {
                getColorWithFallBack(
                    "active_spread_tint_color",
                    json.getJSONObject("maggio_reader"),
                    context.getColor(R.color.m_spread_selection_frame_color),
                )
            } else {
                defaultSelectionFrameColor
            }
        return ReaderColorConfiguration(tintColor)
    }

    /**
     * Builds tab bar metrics and title text styles from top-level keys. The defaults are 2 for the
     * indicator height, 20 for each padding and 18.0 for both font sizes; optDouble's result is
     * narrowed to Float. Title colors come from colorsConfiguration, so running this before
     * parseColorsConfiguration would leave both at ColorGroup(color = 0).
     */
    private fun parseUIConfiguration(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        val selectionViewHeight = json.optInt("tab_bar_selection_view_height", 2)
        val viewTopPadding = json.optInt("tab_bar_view_top_padding", 20)
        val viewBottomPadding = json.optInt("tab_bar_view_bottom_padding", 20)
        // optString returns a string even for a missing key, and ifNotNullOrBlank's result is what
        // reaches typefaceWith as the optional font name.
        val selectedItemTitleFontName = StringKt.ifNotNullOrBlank(json.optString("tab_bar_selected_item_title_font_name"))
        val selectedFontSize = json.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val selectedTypefaceWeight = StringKt.ifNotNullOrBlank(json.optString("tab_bar_selected_item_title_font_weight"))
        val unselectedItemTitleFontName = StringKt.ifNotNullOrBlank(json.optString("tab_bar_unselected_item_title_font_name"))
        val unselectedFontSize = json.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val unselectedTypefaceWeight = StringKt.ifNotNullOrBlank(json.optString("tab_bar_unselected_item_title_font_weight"))
        // The typeface is wrapped in a lambda, so typefaceWith does not run during parsing. Font
        // name and weight are only captured here.
        val selectedItemTitleTypeface = { typefaceWith(selectedItemTitleFontName, selectedTypefaceWeight) }
        val selectedItemTitleColor =
            appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor
                ?: ColorGroup(color = 0)
        val tabBarSelectedTextViewStyle =
            TextViewStyle(selectedItemTitleTypeface, selectedFontSize, selectedItemTitleColor)
        val unselectedItemTitleTypeface = { typefaceWith(unselectedItemTitleFontName, unselectedTypefaceWeight) }
        val unselectedItemTitleColor =
            appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor
                ?: ColorGroup(color = 0)
        val tabBarUnSelectedTextViewStyle =
            TextViewStyle(unselectedItemTitleTypeface, unselectedFontSize, unselectedItemTitleColor)

        // This replaces appUiConfiguration wholesale on every call, with all five values taken
        // from this root object.
        appConfig.appUiConfiguration =
            AppUiConfiguration(
                tabBarSelectedIndicatorHeightDP = selectionViewHeight,
                tabBarViewTopPaddingDP = viewTopPadding,
                tabBarViewBottomPaddingDP = viewBottomPadding,
                tabBarSelectedItemTitleStyle = tabBarSelectedTextViewStyle,
                tabBarUnselectedItemTitleStyle = tabBarUnSelectedTextViewStyle,
            )
    }

    /**
     * Fills appConfig.newsConfig from the news object. With no news object it returns at once and
     * newsConfig keeps its previous value. remoteArticlesConfig stays null unless
     * articles_base_url exists.
     */
    private fun parseNewsConfig(
        appConfig: AppConfig,
        newsJsonObject: JSONObject?,
    ) {
        if (newsJsonObject == null) {
            return
        }
        var remoteArticlesConfig: RemoteArticlesConfig? = null
        if (newsJsonObject.has("articles_base_url")) {
            val articlesBaseURL = newsJsonObject.getString("articles_base_url")
            // The URL constructor throws MalformedURLException for an invalid string, and that
            // ends the whole parse through the catch in parse.
            val articlesBaseURL_ = URL(articlesBaseURL)
            // Only news-level keys are read here, because the feed argument is null and
            // mergeJSONDict then returns the news object itself.
            var articlesDisplayConfiguration = parseArticlesDisplayConfig(null, newsJsonObject)
            val defaultArticleBrowserBackgroundColor =
                ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
            val defaultArticleBrowserTintColor =
                ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
            val defaultArticleBrowserForegroundColor =
                ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
            val defaultArticleBrowserDividerColor =
                ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

            // default_browser_colors replaces only the four browser colors. Each falls back to the
            // hard-coded pair above, not to the value parseArticlesDisplayConfig found. So a color
            // set at news level but missing in this block reverts to the default. The remaining
            // six fields are copied unchanged.
            if (newsJsonObject.has("default_browser_colors")) {
                val defaultBrowserJSONObject = newsJsonObject.getJSONObject("default_browser_colors")
                val articleBrowserBackgroundColor =
                    colorGroupParser(
                        "article_browser_background_color",
                        defaultBrowserJSONObject,
                        defaultArticleBrowserBackgroundColor,
                    )
                val articleBrowserTintColor =
                    colorGroupParser(
                        "article_browser_tint_color",
                        defaultBrowserJSONObject,
                        defaultArticleBrowserTintColor,
                    )
                val articleBrowserForegroundColor =
                    colorGroupParser(
                        "article_browser_foreground_color",
                        defaultBrowserJSONObject,
                        defaultArticleBrowserForegroundColor,
                    )
                val articleBrowserDividerColor =
                    colorGroupParser(
                        "article_browser_divider_color",
                        defaultBrowserJSONObject,
                        defaultArticleBrowserDividerColor,
                    )
                articlesDisplayConfiguration =
                    NewsArticlesDisplayConfiguration(
                        articleBrowserBackgroundColor,
                        articleBrowserTintColor,
                        articleBrowserForegroundColor,
                        articleBrowserDividerColor,
                        articlesDisplayConfiguration.showArticleCounter,
                        articlesDisplayConfiguration.paymeterBackgroundColor,
                        articlesDisplayConfiguration.paymeterTextColor,
                        articlesDisplayConfiguration.articleCloseModeRawValue,
                        articlesDisplayConfiguration.allowWebViewUserZoom,
                        articlesDisplayConfiguration.ignoreSystemTextSize,
                    )
            }
            remoteArticlesConfig = RemoteArticlesConfig(articlesBaseURL_, articlesDisplayConfiguration)
        }
        // asjs is the raw optString result, unlike the following strings, which pass through
        // ifNotNullOrBlank.
        val asjs = newsJsonObject.optString("asjs")
        val universalLinkParserJs = StringKt.ifNotNullOrBlank(newsJsonObject.optString("universal_link_parser_js"))
        val feedFilterFunction = StringKt.ifNotNullOrBlank(newsJsonObject.optString("feed_filter_function"))
        // optJSONObject gives null when news_feed_config is missing or not an object, and
        // parseFeedConfig then builds pure defaults.
        val feedConfig = parseFeedConfig(newsJsonObject.optJSONObject("news_feed_config"))
        val sectionBaseUrl = StringKt.ifNotNullOrBlank(newsJsonObject.optString("section_base_url"))
        val articleViewTopBarScrollBehavior =
            ArticleViewTopBarScrollBehavior.parse(
                newsJsonObject.optString("article_view_top_bar_scroll_behavior"),
            )
        appConfig.newsConfig =
            NewsConfig(
                articleViewTopBarScrollBehavior = articleViewTopBarScrollBehavior,
                asjs = asjs,
                remoteArticlesConfig = remoteArticlesConfig,
                universalLinkParserJs = universalLinkParserJs,
                feedFilterFunctionJs = feedFilterFunction,
                feedConfig = feedConfig,
                sectionBaseUrl = sectionBaseUrl,
            )
    }

    private fun parseEditionsErrorAssetMapping(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        // A missing or non-object value leaves editionsErrorAssetMapping as it was.
        val mappingJson = json.optJSONObject("editions_error_asset_mapping") ?: return
        appConfig.editionsErrorAssetMapping = EditionsErrorAssetMapping.parse(mappingJson)
    }

    private fun parseOAuth2Config(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        // A missing or non-object oauth2 value leaves oauth2Config as it was.
        val oauth2 = json.optJSONObject("oauth2") ?: return
        appConfig.oauth2Config = OAuth2Config.parse(oauth2)
    }

    /**
     * Builds the news FeedConfig from one news_feed_config object, which may be null. Analytics
     * data and the merge configuration are read with Jackson from the object's JSON text, and each
     * falls back on failure. Article browser colors come from the object's top-level keys with the
     * same hard-coded defaults as elsewhere. Counter, paymeter colors, close mode, zoom and text
     * size are fixed values here, not read from JSON.
     */
    private fun parseFeedConfig(feedJSONObject: JSONObject?): FeedConfig {
        // When analyticsData is absent, the fallback is an empty Kotlin map. Its toString is {},
        // so it still deserializes as JSON.
        val analyticsMap = feedJSONObject?.optJSONObject("analyticsData") ?: mapOf<String, Any>()
        val objectMapper = ObjectMapper()
        // A Jackson failure, or a result that is not a Map, gives an empty map. The cast is
        // unchecked, so value types are not verified.
        val defaultAnalyticsData =
            try {
                val deserialized =
                    objectMapper.readValue(analyticsMap.toString(), HashMap::class.java)

                @Suppress("UNCHECKED_CAST")
                deserialized as? Map<String, Any?> ?: emptyMap()
            } catch (t: Exception) {
                emptyMap<String, Any>()
            }

        val defaultArticleBrowserBackgroundColor =
            ColorGroup(
                Color.parseColor("#000000"),
                Color.parseColor("#FFFFFF"),
            )
        val defaultArticleBrowserTintColor =
            ColorGroup(
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#000000"),
            )
        val defaultArticleBrowserForegroundColor =
            ColorGroup(
                Color.parseColor("#B5B5B5"),
                Color.parseColor("#4A4A4A"),
            )
        val defaultArticleBrowserDividerColor =
            ColorGroup(
                Color.parseColor("#141414"),
                Color.parseColor("#EBEBEB"),
            )

        // This is the nullable overload: when feedJSONObject is null, each color is its default.
        val articleBrowserBackgroundColor =
            colorGroupParser(
                "article_browser_background_color",
                feedJSONObject,
                defaultArticleBrowserBackgroundColor,
            )
        val articleDisplay =
            NewsArticlesDisplayConfiguration(
                articleBrowserBackgroundColor,
                colorGroupParser(
                    "article_browser_tint_color",
                    feedJSONObject,
                    defaultArticleBrowserTintColor,
                ),
                colorGroupParser(
                    "article_browser_foreground_color",
                    feedJSONObject,
                    defaultArticleBrowserForegroundColor,
                ),
                colorGroupParser(
                    "article_browser_divider_color",
                    feedJSONObject,
                    defaultArticleBrowserDividerColor,
                ),
                false,
                paymeterBackgroundColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_background)),
                paymeterTextColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_text)),
                articleCloseModeRawValue = "close_button",
                allowWebViewUserZoom = false,
                ignoreSystemTextSize = false,
            )

        // An absent merge object is read as {}, so Jackson is asked to build a
        // NewsFeedMergeConfiguration from an empty object. Only an exception from readValue yields
        // null.
        val mergeConfiguration =
            try {
                val jsonString = feedJSONObject?.optJSONObject("merge")?.toString() ?: "{}"
                objectMapper.readValue(
                    jsonString,
                    NewsFeedMergeConfiguration::class.java,
                )
            } catch (t: Exception) {
                null
            }

        return FeedConfig(
            defaultAnalyticsData,
            articleDisplay,
            mergeConfiguration,
            emptySet(),
        )
    }

    /**
     * Resolves article display settings in three layers, each overriding the one before. First
     * come the hard-coded defaults and resource colors. Next, the four browser colors at the top
     * level of the merged object. Last, the keys inside its article_display block. In the merge,
     * feed values win over news values; with both objects null only the defaults are returned.
     */
    private fun parseArticlesDisplayConfig(
        feedJSONObject: JSONObject?,
        newsJsonObject: JSONObject?,
    ): NewsArticlesDisplayConfiguration {
        val defaultArticleBrowserBackgroundColor =
            ColorGroup(
                Color.parseColor("#000000"),
                Color.parseColor("#FFFFFF"),
            )
        val defaultArticleBrowserTintColor =
            ColorGroup(
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#000000"),
            )
        val defaultArticleBrowserForegroundColor =
            ColorGroup(
                Color.parseColor("#B5B5B5"),
                Color.parseColor("#4A4A4A"),
            )
        val defaultArticleBrowserDividerColor =
            ColorGroup(
                Color.parseColor("#141414"),
                Color.parseColor("#EBEBEB"),
            )
        // Stores the enum's value property, the same form a parsed close mode produces below.
        val defaultArticleCloseMode = ArticleCloseMode.CLOSE_BUTTON.value
        val paywallMeterStripBackgroundColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_background))
        val paywallMeterStripTextColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_text))
        var articleBrowserBackgroundColor =
            defaultArticleBrowserBackgroundColor
        var articleBrowserTintColor = defaultArticleBrowserTintColor
        var articleBrowserForegroundColor = defaultArticleBrowserForegroundColor
        var articleBrowserDividerColor = defaultArticleBrowserDividerColor
        var paymeterBackgroundColor = paywallMeterStripBackgroundColor
        var paymeterTextColor = paywallMeterStripTextColor
        var articleCloseModeRawValue = defaultArticleCloseMode
        var showArticleCounter = false
        var allowWebViewUserZoom = false
        var ignoreSystemTextSize = false
        // Example: feed {"article_display":{"show_article_counter":true}} merged with news
        // {"article_display":{"webview_allow_user_zoom":true}} gives one article_display holding
        // both keys. If both set the same key, the feed value is kept.
        val jsonObject = mergeJSONDict(feedJSONObject, newsJsonObject)
        if (jsonObject != null) {
            articleBrowserBackgroundColor =
                colorGroupParser("article_browser_background_color", jsonObject, articleBrowserBackgroundColor)
            articleBrowserTintColor = colorGroupParser("article_browser_tint_color", jsonObject, articleBrowserTintColor)
            articleBrowserForegroundColor =
                colorGroupParser(
                    "article_browser_foreground_color",
                    jsonObject,
                    articleBrowserForegroundColor,
                )
            articleBrowserDividerColor =
                colorGroupParser("article_browser_divider_color", jsonObject, articleBrowserDividerColor)
            // Browser colors inside article_display override the same keys read at the top level.
            // A tint color given in both places ends with the article_display one.
            if (jsonObject.has("article_display")) {
                val articleDisplayConfig = jsonObject.getJSONObject("article_display")
                // The raw text is upper-cased for valueOf, so close_button maps to CLOSE_BUTTON,
                // and the enum's value is stored. An unknown name only logs a warning and keeps
                // the default; the rest of the block is still read.
                if (articleDisplayConfig.has("article_close_mode")) {
                    val closeModeRawValue = articleDisplayConfig.getString("article_close_mode")
                    try {
                        val closeMode = ArticleCloseMode.valueOf(closeModeRawValue.uppercase())
                        articleCloseModeRawValue = closeMode.value
                    } catch (error: Exception) {
                        Log.warn("article_close_mode = $closeModeRawValue not supported")
                    }
                }
                // A missing key means false. getBoolean throws for a value that is neither a
                // boolean nor its string form, which ends the whole parse.
                showArticleCounter = if (articleDisplayConfig.has("show_article_counter")) {
                    articleDisplayConfig.getBoolean("show_article_counter")
                } else {
                    false
                }
                // Both flags default to false when absent; optBoolean does not throw on odd
                // values.
                allowWebViewUserZoom = articleDisplayConfig.optBoolean("webview_allow_user_zoom", false)
                ignoreSystemTextSize = articleDisplayConfig.optBoolean("android_ignore_system_text_size", false)
                // Paymeter colors are read only from article_display, never from the top level of
                // the merged object.
                paymeterBackgroundColor =
                    getColorWithFallBack("paymeter_background_color", articleDisplayConfig, paymeterBackgroundColor)
                paymeterTextColor = getColorWithFallBack("paymeter_text_color", articleDisplayConfig, paymeterTextColor)
                articleBrowserBackgroundColor =
                    colorGroupParser(
                        "article_browser_background_color",
                        articleDisplayConfig,
                        articleBrowserBackgroundColor,
                    )
                articleBrowserTintColor =
                    colorGroupParser("article_browser_tint_color", articleDisplayConfig, articleBrowserTintColor)
                articleBrowserForegroundColor =
                    colorGroupParser(
                        "article_browser_foreground_color",
                        articleDisplayConfig,
                        articleBrowserForegroundColor,
                    )
                articleBrowserDividerColor =
                    colorGroupParser(
                        "article_browser_divider_color",
                        articleDisplayConfig,
                        articleBrowserDividerColor,
                    )
            }
        }

        return NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor,
            articleBrowserTintColor,
            articleBrowserForegroundColor,
            articleBrowserDividerColor,
            showArticleCounter,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = articleCloseModeRawValue,
            allowWebViewUserZoom = allowWebViewUserZoom,
            ignoreSystemTextSize = ignoreSystemTextSize,
        )
    }

    /**
     * Splits the tab list already on appConfig into ordinary tabs and the three special tabs. This
     * class assigns that list only at the end of this method. Ordinary tabs get an articles
     * display and url content from their JSON entries and are written back without the special
     * ones. Special tabs are folded into SpecialTabsConfiguration.
     */
    private fun parseTabConfigs(
        appConfig: AppConfig,
        newsConfig: JSONObject?,
        jsonArray: JSONArray,
    ) {
        val tabConfigs = appConfig.tabConfigurations
        // The filtered list holds the same objects as tabConfigs, so changes made in the loop
        // below appear in the array stored afterwards.
        val tabConfigurations =
            tabConfigs
                .filter { !isSpecialTab(it.name) }
                .toMutableList()

        // Each non-special tab is paired with the array element at its position in the full tab
        // list. getJSONObject throws if the array has fewer entries than that list.
        tabConfigs.forEachIndexed { index, tabConfiguration ->
            if (isSpecialTab(tabConfiguration.name)) return@forEachIndexed
            val jsonObject = jsonArray.getJSONObject(index)
            // Only tabs that already carry a newsFeedConfig get an articles display. The entry's
            // news_feed_config is merged over the shared news object, so tab-specific keys win.
            // When it is absent, the news keys are used alone.
            if (tabConfiguration.newsFeedConfig != null) {
                val newsFeedConfig = this.getJSONObject("news_feed_config", jsonObject)
                tabConfiguration.newsFeedConfig?.articlesDisplayConfiguration =
                    parseArticlesDisplayConfig(newsFeedConfig, newsConfig)
            }
            if (jsonObject.has("url_content")) {
                // UrlContent.parse receives the whole tab entry, not only its url_content value.
                tabConfiguration.urlContent = UrlContent.parse(jsonObject)
            }
        }
        appConfig.tabConfigurations = tabConfigurations.toTypedArray()

        val specialTabTabConfigurations =
            tabConfigs.filter { isSpecialTab(it.name) }
        // A special tab missing from the list keeps SpecialTabConfig(null). If a name repeats, the
        // last matching tab wins.
        var bookmarksConfig = SpecialTabConfig(null)
        var downloadsConfig = SpecialTabConfig(null)
        var settingsConfig = SpecialTabConfig(null)
        specialTabTabConfigurations.forEach { configuration ->
            when (configuration.name) {
                "_downloads_" ->
                    downloadsConfig =
                        SpecialTabConfig(
                            title = configuration.title,
                            pinning = configuration.pinning,
                        )
                "_bookmarks_" ->
                    bookmarksConfig =
                        SpecialTabConfig(
                            title = configuration.title,
                            pinning = configuration.pinning,
                        )
                "_settings_" ->
                    settingsConfig =
                        SpecialTabConfig(
                            title = configuration.title,
                            pinning = configuration.pinning,
                        )
            }
        }
        appConfig.specialTabsConfiguration =
            SpecialTabsConfiguration(
                bookmarks = bookmarksConfig,
                downloads = downloadsConfig,
                settings = settingsConfig,
            )
    }

    /**
     * Only marks presence; the content of books_config is not read. A missing key leaves
     * hasBooksConfig at its previous value rather than resetting it.
     */
    private fun parseBooksConfig(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        if (json.has("books_config")) {
            appConfig.hasBooksConfig = true
        }
    }

    /**
     * Without top_bar nothing is set, and a warning is logged only when the navigation mode is
     * WITH_BUTTONS. Otherwise each button type is parsed once, and the same instances are shared
     * by the three placement lists and the TopBarConfig fields.
     */
    private fun parseTopBarConfiguration(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        if (!json.has("top_bar")) {
            if (appConfig.getNavigationMode() == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }

        val topBarObject = json.getJSONObject("top_bar")
        // ColorGroup.defaultBackground and defaultForeground cover keys that are missing or
        // objects lacking dark or light.
        val backgroundColor = colorGroupParser("background_color", topBarObject, ColorGroup.defaultBackground)
        val backButtonColors = colorGroupParser("back_button_colors", topBarObject, ColorGroup.defaultForeground)
        val logo = topBarObject.optString("logo", "AppLogo-48h")
        // -1 marks an absent value and becomes null. Any value of 0 or more is kept, so logo_width
        // 0 stays 0, and explicit negatives also become null.
        val logoWidth = topBarObject.optInt("logo_width", -1).takeIf { it >= 0 }
        val logoBarHeight = topBarObject.optInt("logo_bar_height", -1).takeIf { it >= 0 }
        val logoBarButtonAlignmentRaw = topBarObject.optStringOrNull("logo_bar_button_alignment")
        // The raw value is lower-cased and trimmed, then compared with each entry's stringValue.
        // No match or no key gives CENTER.
        val logoBarButtonAlignment =
            if (logoBarButtonAlignmentRaw != null) {
                TopBarButtonAlignment.entries.firstOrNull { entry ->
                    entry.stringValue == logoBarButtonAlignmentRaw.lowercase().trim()
                } ?: TopBarButtonAlignment.CENTER
            } else {
                TopBarButtonAlignment.CENTER
            }
        val buttonWidth = topBarObject.optInt("button_width", -1).takeIf { it >= 0 }
        val buttonSpacing = topBarObject.optInt("button_spacing", -1).takeIf { it >= 0 }
        val search = parseTopBarSearchConfig(topBarObject)
        val settings = parseTopBarButtonConfig("settings", topBarObject, TopBarButtonId.Settings)
        val notifications = parseTopBarButtonConfig("notifications", topBarObject, TopBarButtonId.Notifications)
        val share = parseTopBarButtonConfig("share", topBarObject, TopBarButtonId.Share)
        val bookmark = parseTopBarToggleButtonConfig("bookmark", topBarObject, TopBarButtonId.Bookmark)
        // This button, read from the actions_menu object, is the one the placement id actions
        // refers to in parseTopBarButtons.
        val actions = parseTopBarButtonConfig("actions_menu", topBarObject, TopBarButtonId.Downloads)
        val podcast = parseTopBarButtonConfig("podcast", topBarObject, TopBarButtonId.Downloads)
        val title = parseTitleConfig(topBarObject)
        val identifiedButtons =
            parseIdentifiedButtons(
                topBarObject,
            )
        // The three placement lists differ only in their key; each is null when its key is absent.
        val sectionFrontLeftSideItems =
            parseTopBarButtons(
                actions,
                bookmark,
                notifications,
                podcast,
                search,
                settings,
                share,
                identifiedButtons,
                topBarObject,
                "section_front_left_side_items",
            )

        val sectionFrontRightSideItems =
            parseTopBarButtons(
                actions,
                bookmark,
                notifications,
                podcast,
                search,
                settings,
                share,
                identifiedButtons,
                topBarObject,
                "section_front_right_side_items",
            )

        val articleRightSideItems =
            parseTopBarButtons(
                actions,
                bookmark,
                notifications,
                podcast,
                search,
                settings,
                share,
                identifiedButtons,
                topBarObject,
                "article_right_side_items",
            )
        val statusBarStyles = parseStatusBarStyles(topBarObject)
        val backArrowAsset = topBarObject.optStringOrNull("back_arrow_asset")

        appConfig.topBarConfig =
            TopBarConfig(
                backButtonColor = backButtonColors,
                backgroundColor = backgroundColor,
                logoAsset = logo,
                logoWidth = logoWidth,
                logoBarHeight = logoBarHeight,
                logoBarButtonAlignment = logoBarButtonAlignment,
                buttonWidth = buttonWidth,
                buttonSpacing = buttonSpacing,
                searchConfig = search,
                settingsConfig = settings,
                notificationsConfig = notifications,
                shareArticleConfig = share,
                bookmarkConfig = bookmark,
                downloadsConfig = actions,
                audioPlayerConfig = podcast,
                titleConfig = title,
                identifiedButtons = identifiedButtons,
                sectionFrontLeftSideButtons = sectionFrontLeftSideItems,
                sectionFrontRightSideButtons = sectionFrontRightSideItems,
                articleRightSideButtons = articleRightSideItems,
                statusBarStyles = statusBarStyles,
                backArrowAsset = backArrowAsset,
            )
    }

    /**
     * Turns the string array under key into buttons, in array order. Reserved ids pick the
     * matching prebuilt config; any other id is looked up among identified buttons by name. Ids
     * without a config are skipped, and repeated ids add the button again. Example: [search,
     * promo, share] with share unconfigured and an identified button named promo gives [search,
     * promo].
     */
    private fun parseTopBarButtons(
        actions: ButtonConfig?,
        bookmark: ToggleButtonConfig?,
        notifications: ButtonConfig?,
        podcast: ButtonConfig?,
        search: SearchConfig?,
        settings: ButtonConfig?,
        share: ButtonConfig?,
        identifiedButtons: Collection<IdentifiedButtonConfig>?,
        topBarObject: JSONObject,
        key: String,
    ): List<TopBarButton>? {
        // A missing or non-array key returns null, distinct from an empty list for an empty array.
        val topBarRepresentationArray = topBarObject.optJSONArray(key) ?: return null

        // return@forEach leaves only the current element's lambda, so it acts as continue.
        // getString throws for a null entry.
        val buttons = mutableListOf<TopBarButton>()
        (0 until topBarRepresentationArray.length()).forEach { i ->
            when (val buttonId = topBarRepresentationArray.getString(i)) {
                in listOf<String>("actions") -> actions ?: return@forEach
                in listOf<String>("search") -> search ?: return@forEach
                in listOf<String>("podcast") -> podcast ?: return@forEach
                in listOf<String>("share") -> share ?: return@forEach
                in listOf<String>("notifications") -> notifications ?: return@forEach
                in listOf<String>("settings") -> settings ?: return@forEach
                in listOf<String>("bookmark") -> bookmark ?: return@forEach
                else -> identifiedButtons?.find { it.name == buttonId } ?: return@forEach
            }.let { buttons.add(it) }
        }
        return buttons
    }

    /**
     * No status_bar_styles object gives StatusBarStyles() with its constructor defaults. Dark and
     * light are resolved independently: a throw is logged, and both a throw and a null result
     * become StatusBarStyle.Default.
     */
    private fun parseStatusBarStyles(topBarObject: JSONObject): StatusBarStyles {
        val stylesObject = topBarObject.optJSONObject("status_bar_styles") ?: return StatusBarStyles()
        val dark =
            try {
                StatusBarStyle.fromString(stylesObject.optStringOrNull("dark"))
            } catch (t: Throwable) {
                Log.warn(t)
                null
            } ?: StatusBarStyle.Default
        val light =
            try {
                StatusBarStyle.fromString(stylesObject.optStringOrNull("light"))
            } catch (t: Throwable) {
                Log.warn(t)
                null
            } ?: StatusBarStyle.Default
        return StatusBarStyles(dark, light)
    }

    /**
     * Returns null unless title exists and its colors parse. The font defaults to default and the
     * size to 16. Case modes come from the nested article and section objects, with passthrough
     * when an object is missing.
     */
    private fun parseTitleConfig(topBarObject: JSONObject?): TitleConfig? {
        val titleObject = topBarObject?.optJSONObject("title") ?: return null
        val font = titleObject.optString("font").ifEmpty { "default" }
        val size = titleObject.optInt("size", 16)
        // Colors have no default, so a title without a usable colors value drops the whole
        // TitleConfig.
        val colors = colorGroupParser("colors", titleObject) ?: return null
        // If the nested object exists but has no case key, optString returns an empty string,
        // which parseCase also maps to PASS_THROUGH.
        val articleCase = titleObject.optJSONObject("article")?.optString("case") ?: "passthrough"
        val sectionCase = titleObject.optJSONObject("section")?.optString("case") ?: "passthrough"
        return TitleConfig(
            font,
            size,
            colors,
            ArticleConfig(parseCase(articleCase)),
            SectionConfig(parseCase(sectionCase)),
        )
    }

    /**
     * Exact, case-sensitive match: upper gives UPPER, while UPPER, an empty string or any other
     * text gives PASS_THROUGH.
     */
    private fun parseCase(s: String): CaseMode =
        when (s) {
            "upper" -> CaseMode.UPPER
            else -> CaseMode.PASS_THROUGH
        }

    /**
     * Builds one button per key of identified_buttons, with the key as its name. A button is
     * skipped with a warning when it has neither url nor share_url_field. It is skipped silently
     * when icon is missing or icon_colors is missing or lacks dark or light; title may be null.
     * Returns null only when the object is absent, and an empty set when every entry is skipped.
     */
    private fun parseIdentifiedButtons(topBarObject: JSONObject): Collection<IdentifiedButtonConfig>? {
        val supportedButtons = topBarObject.optJSONObject("identified_buttons") ?: return null

        val keys = supportedButtons.keys()
        val buttons = mutableSetOf<IdentifiedButtonConfig>()
        for (key in keys) {
            // getJSONObject throws if a value is not an object, and that ends the whole parse.
            val buttonObject = supportedButtons.getJSONObject(key)
            val url = buttonObject.optStringOrNull("url")
            val shareUrlField = buttonObject.optStringOrNull("share_url_field")
            if (url == null && shareUrlField == null) {
                Log.warn("Identified button $key has no url or share_url_field")
                continue
            }
            val title = buttonObject.optStringOrNull("title")
            val icon = buttonObject.optStringOrNull("icon")
            if (icon == null) {
                continue
            }
            val colors = colorGroupParser("icon_colors", buttonObject)
            if (colors == null) {
                continue
            }
            buttons.add(IdentifiedButtonConfig(key, url, title, shareUrlField, icon, colors))
        }
        return buttons
    }

    /**
     * A missing section gives BottomTabBarConfiguration.defaultConfig(). Otherwise each color is
     * null when absent, font size stays null unless font_size exists, and hide_titles defaults to
     * false.
     */
    private fun parseBottomTabBarConfiguration(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        if (!json.has("bottom_tab_bar_configuration")) {
            appConfig.bottomTabBarConfiguration =
                BottomTabBarConfiguration.defaultConfig()
            return
        }

        val tabBarObject = json.getJSONObject("bottom_tab_bar_configuration")
        val backgroundColor = colorGroupParser("background_color", tabBarObject)
        val activeIconColor = colorGroupParser("active_icon_color", tabBarObject)
        val inactiveIconColor = colorGroupParser("inactive_icon_color", tabBarObject)
        val fontName = StringKt.ifNotNullOrBlank(tabBarObject.optString("font_name"))
        // getDouble throws for a non-numeric value. Without the key the size stays null instead of
        // taking a default number.
        val optionalFontSize =
            if (tabBarObject.has("font_size")) {
                tabBarObject.getDouble("font_size")
            } else {
                null
            }
        val separatorColor = colorGroupParser("separator_color", tabBarObject)
        val hideTitles = tabBarObject.optBoolean("hide_titles", false)

        appConfig.bottomTabBarConfiguration =
            BottomTabBarConfiguration(
                backgroundColor = backgroundColor,
                activeColor = activeIconColor,
                inactiveColor = inactiveIconColor,
                fontName = fontName,
                fontSize = optionalFontSize?.toFloat(),
                separatorBarColor = separatorColor,
                hideTitles = hideTitles,
            )
    }

    /**
     * Requires both a non-empty icon and a usable icon_colors. Colors are checked first, then an
     * empty or missing icon also returns null. The id comes from the caller and is not read from
     * JSON.
     */
    private fun parseTopBarButtonConfig(
        key: String,
        topBarObject: JSONObject?,
        id: TopBarButtonId,
    ): ButtonConfig? {
        val jsonObject = topBarObject?.optJSONObject(key) ?: return null
        val icon = jsonObject.optString("icon")
        val colors = colorGroupParser("icon_colors", jsonObject) ?: return null
        return if (icon.isNotEmpty()) ButtonConfig(id, icon, colors) else null
    }

    /**
     * Also requires search_base_url. optString gives an empty string for a missing key, so the
     * isNotEmpty checks reject absent icon or URL too.
     */
    private fun parseTopBarSearchConfig(topBarObject: JSONObject?): SearchConfig? {
        val jsonObject = topBarObject?.optJSONObject("search") ?: return null
        val icon = jsonObject.optString("icon")
        val searchBaseUrl = jsonObject.optString("search_base_url")
        val colors = colorGroupParser("icon_colors", jsonObject) ?: return null
        return if (icon.isNotEmpty() && searchBaseUrl.isNotEmpty()) {
            SearchConfig(icon, searchBaseUrl, colors)
        } else {
            null
        }
    }

    /**
     * Both the selected and unselected sub-objects must parse, each built with the same id. If
     * either fails, the whole toggle is null.
     */
    private fun parseTopBarToggleButtonConfig(
        key: String,
        topBarObject: JSONObject?,
        id: TopBarButtonId,
    ): ToggleButtonConfig? {
        val jsonObject = topBarObject?.optJSONObject(key) ?: return null
        val selected = parseTopBarButtonConfig("selected", jsonObject, id) ?: return null
        val unselected = parseTopBarButtonConfig("unselected", jsonObject, id) ?: return null
        return ToggleButtonConfig(id, selected = selected, unselected = unselected)
    }

    /**
     * Groups the top bar, bottom bar and miniplayer steps. parse runs it after parseSettings.
     */
    private fun parseUiSettings(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        parseTopBarConfiguration(appConfig, json)
        parseBottomTabBarConfiguration(appConfig, json)
        parseMiniplayerConfiguration(appConfig, json)
    }

    /**
     * A font name takes priority and the weight is then ignored. Without a name, the weight picks
     * a sans-serif family: light gives sans-serif-light, and null or any unlisted weight gives
     * sans-serif-regular. All variants use Typeface.NORMAL style.
     */
    private fun typefaceWith(
        fontName: String?,
        fontWeight: String?,
    ): Typeface {
        if (fontName != null) {
            return TypefaceFactory.typefaceFromName(fontName)
        }
        return when (fontWeight) {
            "bold" -> Typeface.create("sans-serif-bold", Typeface.NORMAL)
            "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
        }
    }

    /**
     * Exact match against three reserved names; null or any other name gives false.
     */
    private fun isSpecialTab(name: String?): Boolean {
        if (listOf("_bookmarks_", "_downloads_", "_settings_").contains(name)) {
            return true
        }
        return false
    }

    /**
     * Reads externalCmpConfigJson already present on appConfig; this class never assigns that
     * field.
     */
    private fun parseSettings(appConfig: AppConfig) {
        appConfig.externalCmpConfig = CmpConfig.fromConfig(appConfig.externalCmpConfigJson)
    }

    /**
     * Stores the JSONObject itself, unparsed, and only when the key holds an object.
     */
    private fun addOriginalPushNotificationConfiguration(
        config: AppConfig,
        jsonObject: JSONObject,
    ) {
        val pushNotificationsJson =
            jsonObject.optJSONObject("push_notifications_configuration") ?: return
        config.pushNotificationsConfigurationOriginal = pushNotificationsJson
    }

    /**
     * Non-string array entries are skipped, and names for which StandaloneSDKIntegration.parse
     * returns null are dropped. The set collapses duplicates. An absent key leaves disabledSDKs
     * unchanged, while an empty array sets an empty set.
     */
    private fun parseDisabledSDKs(
        config: AppConfig,
        json: JSONObject,
    ) {
        val array = json.optJSONArray("disabled_sdks") ?: return
        val names = mutableListOf<String>()
        for (i in 0 until array.length()) {
            array.get(i).let {
                if (it is String) {
                    names.add(it)
                }
            }
        }

        val disabledIntegrations = mutableListOf<StandaloneSDKIntegration>()
        for (name in names) {
            StandaloneSDKIntegration.parse(name)?.let {
                disabledIntegrations.add(it)
            }
        }
        config.disabledSDKs = disabledIntegrations.toSet()
    }

    /**
     * Steps run in order. Colors come before UI, because UI reads the tab-bar colors. News comes
     * before tabs, because tabs merge over the news object. If tabs_configuration is missing,
     * parsing ends after the UI step and news, tabs and every later section are skipped. All
     * exceptions are caught and logged, so a failure leaves appConfig partly updated and the
     * caller gets no signal.
     */
    fun parse(
        jsonText: String,
        appConfig: AppConfig,
    ) {
        try {
            // Text that is not a JSON object makes the constructor throw JSONException, handled by
            // the catch below.
            val jsonObject = JSONObject(jsonText)
            parseColorsConfiguration(appConfig, jsonObject)
            parseUIConfiguration(appConfig, jsonObject)
            val newsConfig = getJSONObject("news", jsonObject)
            // The news object is read before this check, but it is only applied once a tabs array
            // exists.
            val tabConfigurations = getJSONArray("tabs_configuration", jsonObject) ?: return
            parseNewsConfig(appConfig, newsConfig)
            parseTabConfigs(appConfig, newsConfig, tabConfigurations)
            parseSettings(appConfig)
            parseUiSettings(appConfig, jsonObject)
            parseBooksConfig(appConfig, jsonObject)
            parseOAuth2Config(appConfig, jsonObject)
            parseEditionsErrorAssetMapping(appConfig, jsonObject)
            parseDisabledSDKs(appConfig, jsonObject)
            addOriginalPushNotificationConfiguration(
                appConfig,
                jsonObject,
            )
        } catch (error: Exception) {
            // Only logs; nothing is rethrown or returned.
            Log.error(error)
        }
    }

    /**
     * Returns null for a null parent or a missing key. A present value that is not an object
     * throws JSONException.
     */
    private fun getJSONObject(
        key: String,
        jsonObject: JSONObject?,
    ): JSONObject? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(key)) {
            jsonObject.getJSONObject(key)
        } else {
            null
        }
    }

    /**
     * Returns null for a null parent or a missing key. A present value that is not an array throws
     * JSONException.
     */
    private fun getJSONArray(
        key: String,
        jsonObject: JSONObject?,
    ): JSONArray? {
        if (jsonObject == null) {
            return null
        }
        return if (jsonObject.has(key)) {
            jsonObject.getJSONArray(key)
        } else {
            null
        }
    }

    /**
     * Returns null when the key is absent. A present value is normalized by getColorString and
     * then parsed, so an unparsable string throws IllegalArgumentException from Color.parseColor.
     */
    private fun getOptColor(
        key: String,
        jsonObject: JSONObject,
    ): Int? {
        return if (jsonObject.has(key)) {
            Color.parseColor(getColorString(key, jsonObject))
        } else {
            null
        }
    }

    /**
     * Accepts two shapes. An object with dark and light gives ColorGroup(dark, light), and a
     * single string gives that color for both. Returns null when the key is missing or the object
     * lacks dark or light. Example: {"dark":d,"light":l} gives (d, l), {"dark":d} gives null and
     * "c" gives (c, c).
     */
    private fun colorGroupParser(
        key: String,
        jsonObject: JSONObject,
    ): ColorGroup? {
        val colorGroup = jsonObject.optJSONObject(key)
        if (colorGroup == null) {
            val color = jsonObject.optStringOrNull(key)
            return if (color != null) {
                val colorInt = Color.parseColor(ColorGroupKt.getColorString(color))
                return ColorGroup(colorInt, colorInt)
            } else {
                null
            }
        }
        // Both halves are required; one present half alone is discarded rather than reused for the
        // other.
        val dark = getOptColor("dark", colorGroup) ?: return null
        val light = getOptColor("light", colorGroup) ?: return null
        return ColorGroup(dark, light)
    }

    /**
     * Gives the same result as the nullable colorGroupParser with a default; the has check only
     * skips the lookup for a missing key.
     */
    private fun getColorWithFallBack(
        key: String,
        jsonObject: JSONObject,
        color: ColorGroup,
    ): ColorGroup {
        if (jsonObject.has(key)) {
            return colorGroupParser(key, jsonObject, color)
        }
        return color
    }

    /**
     * The int fallback is wrapped as ColorGroup(color = color). That value is used both for an
     * absent key and for a present object missing dark or light.
     */
    private fun getColorWithFallBack(
        key: String,
        jsonObject: JSONObject,
        color: Int,
    ): ColorGroup {
        if (jsonObject.has(key)) {
            return colorGroupParser(key, jsonObject, ColorGroup(color = color))
        }
        return ColorGroup(color = color)
    }

    /**
     * Returns colorGroup for a null object or a null result from the two-argument parser.
     * Exceptions from malformed color strings still propagate.
     */
    private fun colorGroupParser(
        key: String,
        jsonObject: JSONObject?,
        colorGroup: ColorGroup,
    ): ColorGroup {
        if (jsonObject != null) {
            return colorGroupParser(key, jsonObject) ?: colorGroup
        }
        return colorGroup
    }

    /**
     * getString throws for a missing key; getOptColor checks has first.
     */
    private fun getColorString(
        key: String,
        jsonObject: JSONObject,
    ): String {
        val color = jsonObject.getString(key)
        return ColorGroupKt.getColorString(color)
    }

    /**
     * Sets miniplayerConfig only when miniplayer is an object. Each color and font may be null on
     * its own.
     */
    private fun parseMiniplayerConfiguration(
        appConfig: AppConfig,
        json: JSONObject,
    ) {
        val miniplayer = json.optJSONObject("miniplayer") ?: return

        appConfig.miniplayerConfig =
            MiniplayerConfig(
                backgroundColor = colorGroupParser("background_color", miniplayer),
                tintColor = colorGroupParser("tint_color", miniplayer),
                progressColor = colorGroupParser("progress_color", miniplayer),
                progressBarColor = colorGroupParser("progress_bar_color", miniplayer),
                titleFont = parseFontConfig(miniplayer, "title"),
                timeFont = parseFontConfig(miniplayer, "time"),
            )
    }

    /**
     * Needs an object holding both a font name and a positive size. The size is converted by
     * applyDimension with COMPLEX_UNIT_SP against the current display metrics, then truncated by
     * toInt. For example, 14 at a text scale of 2.0 gives 28.
     */
    private fun parseFontConfig(
        json: JSONObject,
        key: String,
    ): MiniplayerConfig.FontConfig? {
        val jsonObject = json.optJSONObject(key) ?: return null
        val font = jsonObject.optStringOrNull("font") ?: return null
        // optInt gives 0 for a missing key, so a missing, zero or negative size all return null.
        val size = jsonObject.optInt("size").takeIf { it > 0 } ?: return null

        return MiniplayerConfig.FontConfig(
            name = font,
            sizeSp =
                TypedValue
                    .applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        size.toFloat(),
                        context.resources.displayMetrics,
                    ).toInt(),
        )
    }

    /**
     * Combines two objects with obj1 taking precedence, merging nested objects recursively.
     * Example: {"a":1,"d":{"x":1}} and {"a":2,"b":3,"d":{"y":2}} give
     * {"a":1,"b":3,"d":{"x":1,"y":2}}.
     */
    private fun mergeJSONDict(
        obj1: JSONObject?,
        obj2: JSONObject?,
    ): JSONObject? {
        if (obj1 == null && obj2 == null) {
            return null
        } else if (obj1 == null) {
            // Returns the other input object itself, not a copy.
            return obj2
        } else if (obj2 == null) {
            return obj1
        } else {
            // Collects the union of keys, so every key from either input appears once in the
            // result.
            val allKeys = mutableSetOf<String>()
            obj1.keys().forEach {
                allKeys.add(it)
            }
            obj2.keys().forEach {
                allKeys.add(it)
            }

            return JSONObject().apply {
                allKeys.forEach { key ->
                    var obj1Value = if (obj1.has(key)) obj1.get(key) else null
                    val obj2Value = if (obj2.has(key)) obj2.get(key) else null
                    if (obj1Value != null) {
                        // Recursion happens only when obj1's value is exactly a JSONObject and
                        // obj2 has a value under the key. Any other obj1 value is kept as is, and
                        // obj2's value is dropped.
                        if (obj1Value.javaClass == JSONObject::class.java && obj2Value != null) {
                            obj1Value = mergeJSONDict(obj1Value as JSONObject, obj2Value as JSONObject)
                        }

                        put(key, obj1Value)
                    } else {
                        put(key, obj2Value)
                    }
                }
            }
        }
    }
}
