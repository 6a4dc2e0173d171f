/*
 * Records article page views as timed analytics events. Each navigation first flushes the pending
 * "page view" event with its duration. It then writes a "page view started" event at once and
 * builds a new "page view" event that is held until the next navigation or until close. The
 * pending event and its start time are shared between the navigation callbacks, and a zero start
 * time means nothing is timing. An overlay navigation flushes the pending event and writes an
 * overlay display event, but starts no new pending event.
 */
package fi.selbenix.maggio.library.news.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.extensions.URLKt;
import fi.selbenix.common.rx.SubscribeKt;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.ui.NavigationSource;
import fi.selbenix.rxjava.Single;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import kotlin.Unit;

public final class PageViewAnalyticsEventWriter implements PageViewEventListener {
    /**
     * Holds at most one "page view" event until it is flushed; null when none is waiting.
     */
    @Nullable private Event pendingPageViewEvent;
    private long pendingPageViewEventStartTime;

    private void addEvent(
            @NonNull final NewsArticleIdentification identification,
            @NonNull final NavigationSource source,
            @NonNull final Gesture gesture,
            @NonNull final String section,
            final int paymeterRemainingCount,
            final int paymeterConsumedCount,
            final int freeArticlesForPeriod,
            final boolean paymeterConsumed
    ) {
        // The timer starts before either event is built, so the duration counts from navigation
        // rather than from when the asynchronous event creation completes.
        pendingPageViewEventStartTime = System.nanoTime();

        final Event startedEventTemplate = Event.Companion.create("Article: page view started")
                .withAttribute("Gesture", gesture.getValue())
                .withAttribute("NavigationSource", source.stringRepresentation().toLowerCase(Locale.ROOT))
                .withAttribute("Section", section)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed);

        // A universal link with a URL also records its query parameters. A malformed URL is only
        // logged, and the event is still written without them.
        if (source instanceof NavigationSource.UniversalLink && ((NavigationSource.UniversalLink) source).getUrl() != null) {
            try {
                startedEventTemplate.setAttribute(
                        "universal_link_parameters",
                        URLKt.queryParamMap(new URL(((NavigationSource.UniversalLink) source).getUrl()))
                );
            } catch (final MalformedURLException e) {
                Log.warn("Malformed URL string in universal link " + source + ".url: " + e);
            }
        }

        if (source instanceof NavigationSource.PushNotification) {
            startedEventTemplate.setAttribute("push_notification", ((NavigationSource.PushNotification) source).getData());
        }

        // The started event is written as soon as the article parameters resolve; a failure is
        // only logged, so no event is written for that navigation.
        SubscribeKt.subscribeBy(
                NewsAnalyticsHelperKt.libraryEventWithArticleParameters(startedEventTemplate, identification.getPublisherId()),
                (error) -> {
                    Log.warn("Failed to create event for " + identification + ": " + error);
                    return Unit.INSTANCE;
                },
                (event) -> {
                    LibraryAnalytics.INSTANCE.write(event);
                    return Unit.INSTANCE;
                });

        // Carries the same attributes as the started event under a different name; this one is
        // kept rather than written, so the duration can be added later.
        final Event eventTemplate = Event.Companion.create("Article: page view")
                .withAttribute("Gesture", gesture.getValue())
                .withAttribute("NavigationSource", source.stringRepresentation().toLowerCase(Locale.ROOT))
                .withAttribute("Section", section)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed);

        SubscribeKt.subscribeBy(
                NewsAnalyticsHelperKt.libraryEventWithArticleParameters(eventTemplate, identification.getPublisherId()),
                (error) -> {
                    Log.warn("Failed to create event for " + identification + ": " + error);
                    return Unit.INSTANCE;
                },
                (event) -> {
                    // Keeps the first pending event; a second one arriving before a flush is
                    // logged and dropped.
                    if (pendingPageViewEvent != null) {
                        Log.error("Have an existing pending page view event " + pendingPageViewEvent + ", not storing a new one");
                        return Unit.INSTANCE;
                    }
                    pendingPageViewEvent = event;
                    return Unit.INSTANCE;
                });
    }

    private void sendPendingEvent() {
        final Event event = pendingPageViewEvent;

        // Writes only when both an event and a start time exist, then clears both, so repeated
        // flushes write nothing more.
        if (event != null && pendingPageViewEventStartTime != 0) {
            final long end = System.nanoTime();
            // Integer division truncates to whole seconds, e.g. 2,900,000,000 ns gives 2.
            final long durationSeconds = (end - pendingPageViewEventStartTime) / 1_000_000_000L;
            LibraryAnalytics.INSTANCE.write(event.withAttribute("PageViewDuration", durationSeconds));
            pendingPageViewEvent = null;
            pendingPageViewEventStartTime = 0;
        }
    }

    @Override
    public void onClose() {
        sendPendingEvent();
    }

    @Override
    public void onNavigatedToPage(
            @NonNull final NewsArticleIdentification identification,
            @NonNull final NavigationSource source,
            @NonNull final Gesture gesture,
            @NonNull final String section,
            final int paymeterRemainingCount,
            final int paymeterConsumedCount,
            final int freeArticlesForPeriod,
            final boolean paymeterConsumed
    ) {
        sendPendingEvent();

        addEvent(
                identification,
                source,
                gesture,
                section,
                paymeterRemainingCount,
                paymeterConsumedCount,
                freeArticlesForPeriod,
                paymeterConsumed
        );
    }

    @Override
    public void onNavigatedToPageWithOverlay(@NonNull final NewsArticleIdentification identification) {
        // Ends the previous page's timing at the overlay, so its duration does not include time
        // spent on the overlay.
        sendPendingEvent();

        final Single<Event> singleEvent = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(
                Event.Companion.create("Paymeter overlay: Display"),
                identification.getPublisherId()
        );
        LibraryAnalytics.INSTANCE.write(singleEvent);
    }
}
