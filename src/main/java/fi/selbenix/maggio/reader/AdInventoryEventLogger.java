/*
 * Counts ad display opportunities while a reader pages through an issue; of the AnalyticsListener
 * callbacks, only page navigation does anything. It remembers the spread last navigated to. It
 * logs an opportunity to the AdManager when a swipe enters a different spread and the boundary
 * crossed allows ads. Issues without an ad slot name never log.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;

class AdInventoryEventLogger implements AnalyticsListener {
    private final IssueViewModel mIssue;
    private final AdManager mAdManager;

    public AdInventoryEventLogger(IssueViewModel issue, AdManager adManager) {
        mIssue = issue;
        mAdManager = adManager;
    }

    /**
     * -1 means no spread seen yet, so the first swipe into any spread counts as an opportunity.
     */
    private int mCurrentSpreadIndex = -1;

    @Override
    public void onNavigatedToPage(Activity activity, AnalyticsInfo extraInfo, int toPageIndex, int fromPageIndex, int invocationCount, String fromPageGuid, String fromPageName, String issueGuid, String issueName, String navigationType, String sessionGuid) {
        if (mIssue.getAdSlotName() == null) {
            return; // no ads slot for this issue
        }

        final SpreadViewModel spread = mIssue.getPage(toPageIndex).getSpread();
        final int previousSpreadIndex = mCurrentSpreadIndex;
        boolean isNewSpread = mCurrentSpreadIndex != spread.getIndexInIssue();
        // Updated before the swipe check, so a non-swipe navigation still moves the reference
        // spread although it logs nothing.
        mCurrentSpreadIndex = spread.getIndexInIssue();
        if (!isNewSpread) {
            return;
        }
        boolean isSwipe = "leftswipe".equals(navigationType) || "rightswipe".equals(navigationType);
        if (!isSwipe) {
            return;
        }

        if (previousSpreadIndex < 0 || previousSpreadIndex >= mIssue.spreadCount()) {
            // no previous spread
            mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
            return;
        }

        SpreadViewModel fromSpread = mIssue.getSpread(previousSpreadIndex);
        // The boundary checked is the one after the lower-indexed spread. Moving forward from 2 to
        // 3 checks spread 2 (the origin), and moving back from 3 to 2 also checks spread 2, here
        // the destination.
        if (mCurrentSpreadIndex > previousSpreadIndex && fromSpread.noAdsAfter()) {
            // forward move, no ad after
            return;
        } else if (mCurrentSpreadIndex < previousSpreadIndex && spread.noAdsAfter()) {
            // backward move, no ad after
            return;
        }

        mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
    }

    /* Not Interested */
    @Override public void onDidStartFillingCrossword(AnalyticsInfo extraInfo, int configurationId, int pageIndex, String crosswordId, String issueId, String openSessionEventId, String readSessionEventId) {}
    @Override public void onRotated(AnalyticsInfo extraInfo, String mode) {}
    @Override public void onOpenedTOC(AnalyticsInfo extraInfo, String source) {}
    @Override public void onClosedTOC(AnalyticsInfo extraInfo, String sessionGuid) {}
    @Override public void onLinkClicked(AnalyticsInfo extraInfo, String src, String dest) {}
    @Override public void onNavigatedToThumbnailGrid(AnalyticsInfo extraInfo, String src, String dest) {}
    @Override public void onIssueReadingActivityDestroy(AnalyticsInfo info) {}
}
