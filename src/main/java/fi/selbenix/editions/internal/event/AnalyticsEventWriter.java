/*
 * Turns reader callbacks into named analytics events, adds product and issue attributes when issue
 * info is present, and writes them through one EventWriter. When page-view durations are enabled,
 * page navigation events are not written at once. Each one is held as the single pending event
 * with a start timestamp. It is sent with a PageViewDuration in seconds when the next page is
 * navigated to, when the reading activity is destroyed, or when logPendingEvents is called.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;
import fi.selbenix.editions.reader.AnalyticsListener;

import java.util.Date;

public class AnalyticsEventWriter implements AnalyticsListener {
    private static final String KEY_START_TIME = "start_time";
    private final EventWriter mEventWriter;
    /**
     * Chooses between writing page navigation events at once and holding them back to measure how
     * long the page was viewed.
     */
    private boolean mPageViewIncludesDuration;
    /**
     * Holds at most one page view that is waiting for its duration; null when nothing is pending.
     */
    private Event mPendingPageViewEvent;

    private Event eventWithIssueInfo(String name, AnalyticsListener.AnalyticsInfo analyticsInfo) {
        return eventWithIssueInfo(name, null, analyticsInfo);
    }

    public AnalyticsEventWriter(boolean pageViewIncludesDuration, EventWriter eventWriter) {
        this.mPageViewIncludesDuration = pageViewIncludesDuration;
        this.mEventWriter = eventWriter;
    }

    private void addPageViewEvent(Event event, Date date) {
        // Overwrites any earlier pending event without sending it, so callers must flush first, as
        // onNavigatedToPage does.
        this.mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, date.getTime());
    }

    /**
     * Issue attributes are added only when analyticsInfo is non-null; otherwise the bare event
     * from Event.create is returned.
     */
    private Event eventWithIssueInfo(String name, Activity activity, AnalyticsListener.AnalyticsInfo analyticsInfo) {
        Event create = Event.create(name, activity);
        if (analyticsInfo != null) {
            return create.withAttribute("ProductName", analyticsInfo.getProductName()).withAttribute("IssueName", analyticsInfo.getIssueTitle()).withAttribute("ProductTag", analyticsInfo.getProductTag()).withAttribute("IssueGuid", analyticsInfo.getIssueID());
        }
        return create;
    }

    private void sendPendingPageViewEvent(Date date) {
        Event event = this.mPendingPageViewEvent;
        // Nothing is sent unless a pending event with a start time exists, so extra calls after a
        // send do nothing.
        if (event == null || event.getAttributes() == null || !this.mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            return;
        }
        long longValue = ((Long) this.mPendingPageViewEvent.getAttributes().get(KEY_START_TIME)).longValue();
        // The duration is in whole seconds and truncated: a start at 10,000 ms and an end at
        // 15,900 ms gives 5,900 / 1000 = 5.
        long time = (date.getTime() - longValue) / 1000;
        // A negative value means the clock went backwards. The event then stays pending rather
        // than being dropped, and a later call sends it once the time is past its start.
        if (time < 0) {
            Log.warn("Invalid duration: " + time);
            return;
        }
        // The internal start time is removed from the attributes, so only PageViewDuration goes
        // out with the event.
        this.mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        this.mEventWriter.write(this.mPendingPageViewEvent.withAttribute("PageViewDuration", time));
        this.mPendingPageViewEvent = null;
    }

    /**
     * Flushes the pending page view and measures its duration up to now.
     */
    public void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onClosedTOC(AnalyticsListener.AnalyticsInfo analyticsInfo, String orientation) {
        this.mEventWriter.write(eventWithIssueInfo("Did close TOC list", analyticsInfo).withAttribute("Orientation", orientation));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onDidReadSpread(AnalyticsListener.AnalyticsInfo analyticsInfo, String heatmap) {
        this.mEventWriter.write(eventWithIssueInfo("Did read spread", analyticsInfo).withAttribute("Heatmap", heatmap));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onDidStartFillingCrossword(AnalyticsListener.AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex, String pageTitle, String pageCategory, String pageAnalyticsId, String orientation) {
        // Indexes arrive zero-based and are reported one-based, so pageIndex 0 becomes "1".
        this.mEventWriter.write(eventWithIssueInfo("Did start filling crossword", analyticsInfo).withAttribute("Orientation", orientation).withAttribute("IssuePageNumber", Integer.toString(pageIndex + 1)).withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1)).withAttribute("IssuePageTitle", pageTitle).withAttribute("IssuePageCategory", pageCategory).withAttribute("PageAnalyticsID", pageAnalyticsId));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onDidStartReading(AnalyticsListener.AnalyticsInfo analyticsInfo) {
        // Without issue info the opening is only logged at debug level and no event is written.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
        } else {
            this.mEventWriter.write(eventWithIssueInfo("Opened issue", analyticsInfo));
        }
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onIssueReadingActivityDestroy(AnalyticsListener.AnalyticsInfo analyticsInfo) {
        // The last page view is closed out before the destroy event is written, so it reaches the
        // writer first.
        sendPendingPageViewEvent(new Date());
        this.mEventWriter.write(eventWithIssueInfo("Did destroy reading activity", analyticsInfo));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onLinkClicked(AnalyticsListener.AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
        } else {
            this.mEventWriter.write(eventWithIssueInfo("Page did open link", analyticsInfo).withAttribute("IssuePageGuid", pageGuid).withAttribute("URL", url));
        }
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onNavigatedToPage(Activity activity, AnalyticsListener.AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex, int pageCount, String pageGuid, String pageTitle, String pageCategory, String pageAnalyticsId, String gesture, String orientation) {
        Log.verbose("Page number: " + pageIndex);
        Event withAttribute = eventWithIssueInfo("Did navigate to page", activity, analyticsInfo).withAttribute("Gesture", gesture).withAttribute("Orientation", orientation).withAttribute("IssuePageNumber", Integer.toString(pageIndex + 1)).withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1)).withAttribute("IssuePageCount", Integer.toString(pageCount)).withAttribute("IssuePageGuid", pageGuid).withAttribute("IssuePageTitle", pageTitle).withAttribute("IssuePageCategory", pageCategory).withAttribute("PageAnalyticsID", pageAnalyticsId);
        // The previous page's event is flushed first and then this one is held, so its duration is
        // measured from this navigation.
        if (this.mPageViewIncludesDuration) {
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(withAttribute, new Date());
        } else {
            this.mEventWriter.write(withAttribute);
        }
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onNavigatedToThumbnailGrid(AnalyticsListener.AnalyticsInfo analyticsInfo, String gesture, String orientation) {
        Log.verbose("");
        this.mEventWriter.write(eventWithIssueInfo("Did navigate to page grid view", analyticsInfo).withAttribute("Gesture", gesture).withAttribute("Orientation", orientation));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onOpenedTOC(AnalyticsListener.AnalyticsInfo analyticsInfo, String orientation) {
        this.mEventWriter.write(eventWithIssueInfo("Did open TOC list", analyticsInfo).withAttribute("Orientation", orientation));
    }

    @Override // fi.selbenix.editions.reader.AnalyticsListener
    public void onRotated(AnalyticsListener.AnalyticsInfo analyticsInfo, String orientation) {
        this.mEventWriter.write(eventWithIssueInfo("Did rotate to orientation", analyticsInfo).withAttribute("Orientation", orientation));
    }
}
