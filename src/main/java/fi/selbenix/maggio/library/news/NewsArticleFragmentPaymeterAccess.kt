/*
 * Reports a paymeter get-access tap for the current article and does nothing when there is no
 * current article.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt

internal suspend fun NewsArticleFragment.tapPaymeterAccess() =
    currentArticle()?.let { article ->
        PaywallAnalyticsHelperKt.onPaymeterGetAccessTapped(NewsArticleIdentification(article))
    }
