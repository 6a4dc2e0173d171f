/*
 * Builds analytics events for article actions. articleEventWithName sets gesture, navigation,
 * section and paymeter attributes. The String overload of libraryEventWithArticleParameters then
 * looks up the feed article through newsNetworking, and the article overload merges the article's
 * raw values into the event under "article". onArticlesViewClosed hands the resulting Single to
 * LibraryAnalytics. analyticsSectionDataFromTabConfig separately parses a tab configuration's JSON
 * analytics data.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Single
import java.util.Collections
import java.util.HashMap

fun libraryEventWithArticleParameters(event: Event, publisherId: String): Single<Event> {
    // Resolves networking asynchronously, then looks up the article by publisherId. It chains into
    // the article overload, so the event is complete only after the lookup finishes.
    return Provider.asyncOptionalSingle { it.newsNetworking }
        .flatMap { it.value?.articleFeedArticle(publisherId) }
        .map { it.article }
        .flatMap { libraryEventWithArticleParameters(event, it) }
}

fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any?> {
    // A null rawValues becomes an empty map, so the result always has the single key "article".
    // For example, rawValues {id=5} gives {article={id=5}}.
    val articleObject = analyticsDataFromArticle(article) ?: emptyMap<String, Any?>()
    return Collections.singletonMap("article", articleObject)
}

fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any?>? {
    return article.rawValues
}

fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    configuration ?: return null
    val mapper = ObjectMapper()
    return try {
        // Parses analyticsData as JSON into a map. Any parse failure returns null, the same result
        // as a missing configuration.
        mapper.readValue<HashMap<*, *>>(configuration.analyticsData, HashMap::class.java)
    }
    catch (exception: Exception) {
        null
    }
}

fun articleEventWithName(
    name: String,
    identification: NewsArticleIdentification,
    source: NavigationSource,
    gestureType: Gesture,
    sectionName: String,
    paymeterRemaining: Int,
    paymeterSpent: Int,
    freeRemaining: Int,
    isPaymeterExceeded: Boolean
): Single<Event> {
    val event = Event.create(name)
        .withAttribute("Gesture", gestureType.value)
        .withAttribute("NavigationSource", source.stringRepresentation().lowercase())
        .withAttribute("Section", sectionName)
        .withAttribute("PaymeterRemainingCount", paymeterRemaining)
        .withAttribute("PaymeterConsumedCount", paymeterSpent)
        .withAttribute("FreeArticlesForPeriod", freeRemaining)
        .withAttribute("PaymeterConsumed", isPaymeterExceeded)

    if (source is NavigationSource.PushNotification) {
        // Articles opened from a push notification also carry the notification's data map.
        event.setAttribute("push_notification", source.data as Map<String?, Any?>)
    }

    return libraryEventWithArticleParameters(event, identification.publisherId)
}

fun libraryEventWithArticleParameters(
    event: Event,
    article: NewsArticleFeedArticle
): Single<Event> {
    val queryParameters = analyticsParametersFromArticleFeedArticle(article)
    var resultEvent = event
    // Reassigns resultEvent with each withAttribute result, so the chain works whether the builder
    // returns a new event or the same one.
    queryParameters.forEach {
        resultEvent = resultEvent.withAttribute(it.key, it.value)
    }

    return Single.fromCallable { resultEvent }
}

fun onArticlesViewClosed(
    identification: NewsArticleIdentification,
    source: NavigationSource,
    gestureType: Gesture,
    sectionName: String,
    paymeterRemaining: Int,
    paymeterSpent: Int,
    freeRemaining: Int,
    paymeterExceeded: Boolean
) {
    // Passes the Single itself, which yields the event once the article lookup inside it
    // completes.
    LibraryAnalytics.write(
        articleEventWithName("Article: closed", identification, source, gestureType, sectionName,
            paymeterRemaining, paymeterSpent, freeRemaining, paymeterExceeded
        )
    )
}
