/*
 * A one-argument callback that pairs a captured object with the input and calls the static handler
 * chosen by id, returning that handler's result.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import java.net.URL

class `MaggioStandaloneApp$$ExternalSyntheticLambda19`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        // Id 0 pairs a SavedArticlesService with a String, and id 1 a News3000LayoutViewProvider
        // with a URL. Every other id pairs a NewsArticle with a Throwable.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$Hy3fJe1WOEAikNbrQJWbSYzOEH8`(`f$0` as SavedArticlesService, input as String)
            1 -> News3000LayoutViewProvider.`$r8$lambda$O4TFCMg1YC3PWyu3mENUoFWIxNY`(`f$0` as News3000LayoutViewProvider, input as URL)
            else -> PageViewAnalyticsEventWriter.`$r8$lambda$TW6aNST9heKHcNvnDiOuMLxHJKA`(`f$0` as NewsArticle, input as Throwable)
        }
    }
}
