/*
 * Gives analytics a new random "SessionId" attribute each time a session starts or resumes, and
 * both paths do the same work.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.Collections;
import java.util.UUID;

public final class AnalyticsSessionIdCoordinator {
    public static final int $stable = 0;

    private final void updateAnalyticsSessionId() {
        LibraryAnalytics.INSTANCE.addExternalAttributes(Collections.singletonMap("SessionId", UUID.randomUUID().toString()));
    }

    public final void onResumeSession() {
        updateAnalyticsSessionId();
    }

    public final void onStartSession() {
        updateAnalyticsSessionId();
    }
}
