/*
 * Writes paywall-related analytics events through the shared library analytics writer. One helper
 * records a consumed paymeter read with the full navigation and paymeter attributes. The other
 * records a tap on the get-access button with only the article's publisher parameters.
 */
package fi.selbenix.maggio.library.news.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.ui.NavigationSource;
import fi.selbenix.rxjava.Single;

public final class PaywallAnalyticsHelperKt {
  public static final String EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed";
  public static final String EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped";

  public static void onArticlePaymeterConsumed(@NonNull final NewsArticleIdentification identification, @NonNull final NavigationSource source, @NonNull final Gesture gesture, @NonNull final String section, final int paymeterRemainingCount, final int paymeterConsumedCount, final int freeArticlesForPeriod, final boolean paymeterConsumed) {
    // Delegates to the shared article event builder so that this event has the same navigation and
    // paymeter attributes as the page-view events.
    final Single<Event> singleEvent = NewsAnalyticsHelperKt.articleEventWithName(EVENT_ARTICLE_PAYMETER_CONSUMED, identification, source, gesture, section, paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumed);
    LibraryAnalytics.INSTANCE.write(singleEvent);
  }

  public static void onPaymeterGetAccessTapped(@NonNull final NewsArticleIdentification identification) {
    // Only the publisher id is attached, because a tap carries no navigation or paymeter context.
    final Single<Event> singleEvent = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(EVENT_ARTICLE_GET_ACCESS_TAPPED), identification.getPublisherId());
    LibraryAnalytics.INSTANCE.write(singleEvent);
  }
}
