/*
 * Translates reader events into calls on an AnalyticsListener, and every call it makes carries the
 * issue details of the edition it was built for. The constructor wraps the edition in an
 * AnalyticsInfo whose getters read the edition on each call rather than holding copied values.
 * didBeginReading and didEndReading bracket a reading session. handleEvent logs each event and
 * then dispatches on its concrete type. Page-related events look up the Page by content index in
 * the edition's page list to report its title, kicker and analytics id.
 */
package fi.selbenix.editions.reader.editions.analytics;

import android.app.Activity;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.AnalyticsListener;
import fi.selbenix.editions.reader.editions.LegacyEdition;
import fi.selbenix.editions.reader.editions.Page;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

public final class EditionsReaderAnalytics {
    public static final int $stable = 8;
    private final AnalyticsListener analyticsListener;
    private final Activity activity;
    private final LegacyEdition edition;
    private final AnalyticsListener.AnalyticsInfo analyticsInfo;

    public EditionsReaderAnalytics(Activity activity, LegacyEdition legacyEdition, AnalyticsListener analyticsListener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(legacyEdition, "edition");
        Intrinsics.checkNotNullParameter(analyticsListener, "analyticsListener");
        this.activity = activity;
        this.edition = legacyEdition;
        this.analyticsListener = analyticsListener;
        this.analyticsInfo = new AnalyticsListener.AnalyticsInfo() {
            @Override
            public String getIssueID() {
                return edition.getId();
            }

            @Override
            public String getIssueTitle() {
                return edition.getTitle();
            }

            @Override
            public String getProductName() {
                return edition.getProductName();
            }

            @Override
            public String getProductTag() {
                return edition.getProductTag();
            }
        };
    }

    /**
     * Reports the start of a reading session for this edition.
     */
    public final void didBeginReading() {
        this.analyticsListener.onDidStartReading(this.analyticsInfo);
    }

    /**
     * Pairs with didBeginReading, but reports through the listener's activity-destroy callback.
     */
    public final void didEndReading() {
        this.analyticsListener.onIssueReadingActivityDestroy(this.analyticsInfo);
    }

    public final void handleEvent(EditionsReaderEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Every event is logged before dispatch, including the one that is ignored below.
        Log.info("Event: " + event);

        // Leaving the page grid is matched by equality against its singleton instance and produces
        // no analytics call.
        if (event.equals(EditionsReaderEvent.DidNavigateFromPageGridView.INSTANCE)) {
            return;
        }

        if (event instanceof EditionsReaderEvent.DidNavigateToPage) {
            EditionsReaderEvent.DidNavigateToPage pageEvent = (EditionsReaderEvent.DidNavigateToPage) event;
            Integer index = pageEvent.getContentPageIndex();
            // A null content page index leaves no entry in the edition's page list to describe, so
            // the navigation is not reported at all.
            if (index == null) {
                return;
            }

            // The content index, not the navigation page index, selects the Page. Both indices are
            // forwarded along with the total page count, so listeners can relate the reader
            // position to the content list position.
            Page page = this.edition.getPages().get(index);

            this.analyticsListener.onNavigatedToPage(
                    this.activity,
                    this.analyticsInfo,
                    pageEvent.getPageIndex(),
                    index,
                    this.edition.getPages().size(),
                    page.getId().toString(),
                    page.getTitle(),
                    page.getKicker(),
                    page.getAnalyticsId(),
                    pageEvent.getGesture().getDescription(),
                    pageEvent.getOrientation().getDescription()
            );
            return;
        }

        if (event instanceof EditionsReaderEvent.DidNavigateToGridView) {
            // Gesture and orientation are sent as their description strings rather than as
            // objects.
            this.analyticsListener.onNavigatedToThumbnailGrid(
                    this.analyticsInfo,
                    ((EditionsReaderEvent.DidNavigateToGridView) event).getGesture().getDescription(),
                    ((EditionsReaderEvent.DidNavigateToGridView) event).getOrientation().getDescription()
            );
            return;
        }

        if (event instanceof EditionsReaderEvent.DidNavigateToSpread) {
            throw new NotImplementedError();
        }

        if (event instanceof EditionsReaderEvent.DidOpenLink) {
            // TODO: "todo" is a placeholder value
            AnalyticsListener analyticsListener = this.analyticsListener;
            AnalyticsListener.AnalyticsInfo analyticsInfo = this.analyticsInfo;
            EditionsReaderEvent.DidOpenLink link = (EditionsReaderEvent.DidOpenLink) event;
            analyticsListener.onLinkClicked(analyticsInfo, "todo", link.getLink().getUrl().toString());
            return;
        }

        // Opening and closing the table of contents are reported as separate callbacks, each
        // carrying only the orientation description.
        if (event instanceof EditionsReaderEvent.DidOpenTOCList) {
            this.analyticsListener.onOpenedTOC(
                    this.analyticsInfo,
                    ((EditionsReaderEvent.DidOpenTOCList) event).getOrientation().getDescription()
            );
            return;
        }

        if (event instanceof EditionsReaderEvent.DidCloseTOCList) {
            this.analyticsListener.onClosedTOC(
                    this.analyticsInfo,
                    ((EditionsReaderEvent.DidCloseTOCList) event).getOrientation().getDescription()
            );
            return;
        }

        // A rotation is reported with the new orientation only, without any page information.
        if (event instanceof EditionsReaderEvent.DidRotateToOrientation) {
            this.analyticsListener.onRotated(
                    this.analyticsInfo,
                    ((EditionsReaderEvent.DidRotateToOrientation) event).getOrientation().getDescription()
            );
            return;
        }

        if (event instanceof EditionsReaderEvent.DidStartFillingCrossword) {
            EditionsReaderEvent.DidStartFillingCrossword startFillingCrosswordEvent = (EditionsReaderEvent.DidStartFillingCrossword) event;
            // Crossword start looks up its Page by content index as navigation does, but it
            // reports no page id and no total page count.
            Page page = this.edition.getPages().get(startFillingCrosswordEvent.getContentPageIndex());
            this.analyticsListener.onDidStartFillingCrossword(
                    this.analyticsInfo,
                    startFillingCrosswordEvent.getPageIndex(),
                    startFillingCrosswordEvent.getContentPageIndex(),
                    page.getTitle(),
                    page.getKicker(),
                    page.getAnalyticsId(),
                    startFillingCrosswordEvent.getOrientation().getDescription()
            );
            return;
        }

        if (event instanceof EditionsReaderEvent.DidReadSpread) {
            // Reading a spread is reported as its heatmap payload serialised to JSON, with no page
            // lookup.
            this.analyticsListener.onDidReadSpread(
                    this.analyticsInfo,
                    ((EditionsReaderEvent.DidReadSpread) event).getHeatmapPayload().toJson()
            );
            return;
        }

        // Unhandled event type
        throw new NoWhenBranchMatchedException();
    }
}
