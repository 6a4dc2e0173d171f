/*
 * Adapts an HttpEventLogger to the EventWriter interface. Each written event is passed unchanged
 * to the logger's onEvent, with no filtering or buffering here.
 */
package fi.selbenix.editions.internal.event;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;
import fi.selbenix.common.analytics.http.HttpEventLogger;

public final class HttpEventLoggerWrapper implements EventWriter {
    public static final int $stable = 8;
    private final HttpEventLogger eventLogger;

    public HttpEventLoggerWrapper(HttpEventLogger httpEventLogger) {
        this.eventLogger = httpEventLogger;
    }

    @Override // fi.selbenix.common.analytics.EventWriter
    public void write(Event event) {
        this.eventLogger.onEvent(event);
    }
}
