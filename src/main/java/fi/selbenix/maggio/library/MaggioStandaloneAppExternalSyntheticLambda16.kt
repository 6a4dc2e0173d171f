/*
 * A one-argument callback that hands a captured value and the input to one of three static
 * handlers chosen by id, and returns the handler's result.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt

class `MaggioStandaloneApp$$ExternalSyntheticLambda16`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        // Id 0 needs a TabConfiguration array and a String, and id 1 a String and a
        // SharedPreferences.Editor. Every other id needs an Event and a NewsArticleFeedArticle. A
        // wrong type throws ClassCastException at the cast.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$tD501UflUkxhqcqQA6pbAoIE1uo`(`f$0` as Array<TabConfiguration>, input as String)
            1 -> EntitlementsAnalyticsDataStore.`$r8$lambda$kOS4NCnLfh1WJcXG3HgcyG3XSps`(`f$0` as String, input as SharedPreferences.Editor)
            else -> NewsAnalyticsHelperKt.`$r8$lambda$rggUEzMCUjEBsZR95X36znw5yz0`(`f$0` as Event, input as NewsArticleFeedArticle)
        }
    }
}
