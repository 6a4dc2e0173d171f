package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.TimeUnit

/**
 * The news paywall's meter: which metered articles the reader has opened within the last
 * [NewsPaywallMeterConfig.periodDays] days, kept in [prefs] as article id -> time of first
 * opening. An opening older than the period no longer counts, and reopening an article already
 * counted costs nothing.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val prefs: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val periodMillis: Long
        get() = TimeUnit.DAYS.toMillis(meterConfig.periodDays.toLong())

    /** The articles counted in the current period, with the time each was first opened. */
    private fun consumed(): Map<String, Long> {
        val since = now() - periodMillis
        return prefs.all.mapNotNull { (id, time) -> (time as? Long)?.takeIf { it > since }?.let { id to it } }.toMap()
    }

    val numberOfFreeArticlesForPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    val numberOfUsedFreeArticles: Int
        get() = consumed().size

    val numberOfRemainingFreeArticles: Int
        get() = (numberOfFreeArticlesForPeriod - numberOfUsedFreeArticles).coerceAtLeast(0)

    /** Whether the article was opened through the meter within the period. */
    fun isConsumedByArticle(articleId: String): Boolean = consumed().containsKey(articleId)

    /**
     * Opens the article through the meter: true when it was already counted in this period or
     * a free article was left (and is now used), false when the meter is used up.
     */
    fun consume(articleId: String): Boolean {
        val consumed = consumed()
        if (consumed.containsKey(articleId)) return true
        if (consumed.size >= numberOfFreeArticlesForPeriod) return false
        prefs.edit {
            // Openings that fell out of the period are dropped as the new one is stored.
            prefs.all.keys.filterNot { consumed.containsKey(it) }.forEach { remove(it) }
            putLong(articleId, now())
        }
        return true
    }

    /** Forgets every opening (the debug menu's meter reset). */
    fun reset() {
        prefs.edit { clear() }
    }
}
