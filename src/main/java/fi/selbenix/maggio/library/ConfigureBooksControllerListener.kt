/*
 * Passes every analytics event raised through the books UI listener straight to
 * LibraryAnalytics.write, unchanged and unfiltered.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

public class ConfigureBooksControllerListener() : BooksAnalyticsEventListener {
    public override fun onAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }
}
