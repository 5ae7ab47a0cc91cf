/*
 * Declares the callbacks through which the reader reports reading events: opening and closing the
 * table of contents, moving to a page or the thumbnail grid, link clicks, rotation, starting a
 * crossword and the reading activity's destruction. Every callback gets the AnalyticsInfo of the
 * issue being read; orientation and gesture arrive as plain strings.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import java.util.Date;

/**
 * Receives the reader's analytics events.
 */
public interface AnalyticsListener {
    /**
     * Describes the issue being read.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProduct();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }

    void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex,
                                    String pageTitle, String pageCategory, String pageAnalyticsID,
                                    String orientation);

    void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo);

    void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url);

    /**
     * The only callback that also receives the Activity; the page's position, the page count and
     * the page's descriptors come as separate arguments next to the issue info.
     */
    void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int pageIndex, int contentPageIndex,
                           int pageCount, String pageGuid, String pageTitle, String pageCategory,
                           String pageAnalyticsID, String gesture, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation);

    void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onRotated(AnalyticsInfo analyticsInfo, String orientation);
}
