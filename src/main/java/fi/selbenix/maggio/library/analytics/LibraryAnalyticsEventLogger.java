/*
 * Adapts the LibraryEventLogger interface to the LibraryAnalytics singleton. Each method passes
 * its call through to the matching LibraryAnalytics method, except onCreate, which does nothing;
 * events go to write. The private constructor leaves INSTANCE as the only instance.
 */
package fi.selbenix.maggio.library.analytics;

import android.content.Context;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.Map;

public final class LibraryAnalyticsEventLogger implements LibraryEventLogger {
    public static final int $stable = 0;
    public static final LibraryAnalyticsEventLogger INSTANCE = new LibraryAnalyticsEventLogger();

    private LibraryAnalyticsEventLogger() {
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void addExternalAttributes(Map<String, Object> attributes) {
        LibraryAnalytics.INSTANCE.addExternalAttributes(attributes);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void endSession() {
        LibraryAnalytics.INSTANCE.endSession();
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void onCreate(Context applicationContext) {
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void onEvent(Event event) {
        // Events are handed to LibraryAnalytics.write as they are, with no filtering here.
        LibraryAnalytics.INSTANCE.write(event);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void removeExternalAttribute(String key) {
        LibraryAnalytics.INSTANCE.removeExternalAttribute(key);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void resumeSession() {
        LibraryAnalytics.INSTANCE.resumeSession();
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void setSignedIn(boolean signedIn) {
        LibraryAnalytics.INSTANCE.setSignedIn(signedIn);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void startSession() {
        LibraryAnalytics.INSTANCE.startSession();
    }
}
