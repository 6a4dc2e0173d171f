package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * The app config's "meter" under "paywall": the news paywall's meter settings. A reader gets
 * [freeArticlesPerPeriod] metered articles within any [periodDays] days.
 */
data class NewsPaywallMeterConfig(
    @SerializedName("free_articles") val freeArticlesPerPeriod: Int = 0,
    @SerializedName("period_days") val periodDays: Int = 30,
    /** Opening a metered article uses up the meter without the reader asking for it. */
    @SerializedName("auto_consume_metered_access_on_article_appear") val autoConsumeMeteredAccessOnArticleAppear: Boolean = false,
    /** No meter strip under metered articles. */
    @SerializedName("hide_meter_strip") val hideMeterStrip: Boolean = false,
    /** Once the meter is used up, metered articles show the full paywall instead of the overlay. */
    @SerializedName("show_full_paywall_when_all_articles_used") val showFullPaywallWhenAllArticlesUsed: Boolean = false,
    /** The meter's texts in the article views; without them the app's own strings are used. */
    @SerializedName("display_config") val displayConfig: MeterDisplayConfig? = null,
)
