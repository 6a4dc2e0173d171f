package fi.selbenix.ads;

/**
 * Takes analytics events for upload.
 */
interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
