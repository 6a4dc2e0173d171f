/*
 * Turns UI actions into named analytics events and writes each one to LibraryAnalytics. Each
 * public method builds an Event with Event.Companion.create, adds attributes through withAttribute
 * (keeping the returned event each time), and writes it once. Article details are added by
 * NewsAnalyticsHelperKt when an article or an article identifier is given.
 * registerFirstLaunchIfNeeded also uses SharedPreferences so that its event is sent only once.
 */
package fi.selbenix.maggio.library.event;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class UIEventHelperKt {

    private static final String ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened";
    private static final String ATTRIBUTE_GESTURE = "Gesture";
    private static final String ATTRIBUTE_SECTION = "Section";
    private static final String ATTRIBUTE_SHARING_SERVICE = "SharingService";
    private static final String ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier";
    private static final String DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab";
    private static final String SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped";
    private static final String SHARE_SHEET_OPEN_EVENT = "Share sheet: open";
    private static final String SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article";

    public static final void onArticleShared(String service, NewsArticleFeedArticle newsArticleFeedArticle) {
        Event withAttribute = Event.Companion.create(SHARE_SHEET_SHARE_ARTICLE_EVENT).withAttribute(ATTRIBUTE_SHARING_SERVICE, service);
        // With a null article the share event is still written, just without article parameters.
        if (newsArticleFeedArticle != null) {
            LibraryAnalytics.INSTANCE.write(NewsAnalyticsHelperKt.libraryEventWithArticleParameters(withAttribute, newsArticleFeedArticle));
        } else {
            LibraryAnalytics.INSTANCE.write(withAttribute);
        }
    }

    public static final void onDidNavigateToAppTab(String tabIdentifier) {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create(DID_NAVIGATE_TO_APP_TAB).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier));
    }

    public static final void onLinkClickedFromArticle(String url, String articleIdentifier) {
        LibraryAnalytics.INSTANCE.write(NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(ARTICLE_EXTERNAL_LINK_OPENED).withAttribute("URL", url), articleIdentifier));
    }

    /**
     * gesture must be non-null, because its value is read straight away.
     */
    public static final void onSectionFrontOpen(Gesture gesture, String tabIdentifier, String sectionName, String analyticsData) {
        Event withAttribute = Event.Companion.create("Section front: open").withAttribute(ATTRIBUTE_GESTURE, gesture.getValue()).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier).withAttribute(ATTRIBUTE_SECTION, sectionName);
        // analyticsData is a JSON object whose keys become extra attributes prefixed with
        // "section.analytics_data.". For example, {"id":"7","rank":2} adds
        // section.analytics_data.id = "7" and section.analytics_data.rank = 2.
        if (analyticsData != null) {
            Object readValue;
            try {
                readValue = new ObjectMapper().readValue(analyticsData, HashMap.class);
            } catch (IOException e) {
                // Malformed JSON surfaces as the IOException, thrown undeclared, so the caller
                // sees the failure and no event is written.
                throw sneakyThrow(e);
            }
            // The JSON literal null parses to null, which fails this check and leaves the event
            // with only its base attributes.
            Map<?, ?> map = readValue instanceof Map ? (Map<?, ?>) readValue : null;
            if (map != null) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Keys that are not strings are skipped. Values are passed on as parsed, so
                    // nested JSON objects arrive as maps.
                    if (key instanceof String) {
                        withAttribute = withAttribute.withAttribute("section.analytics_data." + key, value);
                    }
                }
            }
        }
        LibraryAnalytics.INSTANCE.write(withAttribute);
    }

    public static final void onSettingsExternalLinkTapped(String url) {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute("URL", url));
    }

    public static final void onShareSheetOpen(NewsArticleFeedArticle article) {
        LibraryAnalytics.INSTANCE.write(NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(SHARE_SHEET_OPEN_EVENT), article));
    }

    public static final void registerFirstLaunchIfNeeded(SharedPreferences preferences) {
        // The presence of the key alone marks the first launch as recorded; its boolean value is
        // never read.
        if (preferences.contains("First launch")) {
            return;
        }
        // The event is written before the marker is stored. If writing throws, the marker stays
        // unset and the next call tries again.
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("First launch"));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("First launch", true);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // key, so a second call right away returns early.
        editor.apply();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
