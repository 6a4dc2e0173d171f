/*
 * Discards every analytics event: its single callback has an empty body, so it can stand wherever
 * a listener is required but no handling is wanted.
 */
package fi.selbenix.editions.internal.event;

import fi.selbenix.editions.AnalyticsEvent;
import fi.selbenix.editions.AnalyticsListener;

public final class DummyListener implements AnalyticsListener {
    public static final int $stable = 0;

    @Override // fi.selbenix.editions.AnalyticsListener
    public void onAnalyticsEvent(AnalyticsEvent analyticsEvent) {
    }
}
