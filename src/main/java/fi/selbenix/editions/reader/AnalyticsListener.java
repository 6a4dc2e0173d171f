/*
 * Callback contract that an implementer provides to receive reading events: table-of-contents open
 * and close, page and thumbnail-grid navigation, spread reading, link clicks, crossword input,
 * rotation and activity teardown. Each callback gets an AnalyticsInfo that identifies the issue
 * and product. Several also get the orientation and gesture as plain strings.
 */
package fi.selbenix.editions.reader;

import android.app.Activity;

public interface AnalyticsListener {

    /**
     * Identification passed with each event, exposing only string getters for the issue and the
     * product.
     */
    public interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();
    }

    void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onDidReadSpread(AnalyticsInfo analyticsInfo, String heatmap);

    void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex, String pageTitle, String pageCategory, String pageAnalyticsId, String orientation);

    void onDidStartReading(AnalyticsInfo analyticsInfo);

    void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo);

    void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url);

    void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex, int pageCount, String pageGuid, String pageTitle, String pageCategory, String pageAnalyticsId, String gesture, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation);

    void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onRotated(AnalyticsInfo analyticsInfo, String orientation);
}
