package fi.selbenix.editions.reader;

import android.app.Activity;

/**
 * Callbacks for reader events. Each one receives an AnalyticsInfo that identifies the issue and
 * product the event belongs to.
 */
public interface AnalyticsListener {

    public interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();
    }

    void onClosedTOC(AnalyticsInfo analyticsInfo, String str);

    void onDidReadSpread(AnalyticsInfo analyticsInfo, String str);

    void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int i, int i2, String str, String str2, String str3, String str4);

    void onDidStartReading(AnalyticsInfo analyticsInfo);

    void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo);

    void onLinkClicked(AnalyticsInfo analyticsInfo, String str, String str2);

    /**
     * Only this callback receives the Activity, alongside the issue info.
     */
    void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int i, int i2, int i3, String str, String str2, String str3, String str4, String str5, String str6);

    void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String str, String str2);

    void onOpenedTOC(AnalyticsInfo analyticsInfo, String str);

    void onRotated(AnalyticsInfo analyticsInfo, String str);
}
