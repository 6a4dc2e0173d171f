package fi.selbenix.maggio.library.news.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.ui.NavigationSource;

/**
 * Told by the article swiper when a page is shown, when a paywall overlay covers it, and when the
 * swiper closes.
 */
public interface PageViewEventListener {
    void onClose();

    void onNavigatedToPage(
            @NonNull NewsArticleIdentification identification,
            @NonNull NavigationSource source,
            @NonNull Gesture gesture,
            @NonNull String section,
            int paymeterRemainingCount,
            int paymeterConsumedCount,
            int freeArticlesForPeriod,
            boolean paymeterConsumed
    );

    void onNavigatedToPageWithOverlay(@NonNull NewsArticleIdentification identification);
}
