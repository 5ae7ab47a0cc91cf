/*
 * Presents one spread to the view layer. It either wraps an existing Spread together with view
 * models for its pages, or builds a one-page spread for a slot ad. Page getters such as
 * getLeftPage ask the Spread for a Page and map it back to this spread's view model by object
 * identity. They return null when the Spread names a page this view model did not create. The
 * stored index in the issue is copied at construction and raised by IssueViewModel when an ad
 * spread is inserted before it.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {

    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;
    /**
     * Starts from the Spread's index but is tracked separately, so incrementIndexInIssue leaves
     * the Spread unchanged.
     */
    private int mIndexInIssue;

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mPageViewModels = createPageViewModels(mSpread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = mSpread.getIndexInIssue();
    }

    /**
     * The page view model is created before the Spread because the placeholder Page it builds
     * becomes the Spread's left page. The stored SlotAdInfo is what makes isSlotAdSpread true.
     */
    public SpreadViewModel(SlotAdInfo slotAdInfo, int indexInIssue, int pageIndex, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();

        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, pageIndex, this, issueViewModel);
        mPageViewModels.add(pageViewModel);

        mSpread = new Spread();
        mSpread.setIndexInIssue(indexInIssue);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> result = new ArrayList<>();

        for (Page page : pages) {
            // Each page view model receives this spread as its parent while the spread's
            // constructor is still running.
            result.add(new PageViewModel(page, this, issueViewModel));
        }

        return result;
    }

    public PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        }

        for (PageViewModel pageViewModel : mPageViewModels) {
            // Compares references, not GUIDs, unlike IssueViewModel.getPage(Page).
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }

        return null;
    }

    /**
     * Does nothing for regular spreads. For slot ads, it calls the ad library's non-public
     * invalidate through AdsPrivateApi, which logs failures instead of throwing.
     */
    public void invalidateSlotAdFlight() {
        if (mSlotAdInfo == null) {
            return;
        }

        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
            "mSpread=" + mSpread +
            ", mPageViewModels=" + mPageViewModels +
            ", mSlotAdInfo=" + mSlotAdInfo +
            ", mIndexInIssue=" + mIndexInIssue +
            '}';
    }

    public Rect frameForPage(PageViewModel pageViewModel, Size frameSize, Orientation orientation, boolean isFirstPageDouble, boolean isLastPageDouble, boolean reverseDirection, boolean isRtl) {
        return mSpread.frameForPage(pageViewModel.getPage(), frameSize, orientation, isFirstPageDouble, isLastPageDouble, reverseDirection, isRtl);
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        // Reads the flag from the Page behind the spread's last page view model.
        return getLastPage().getPage().isNoAdsAfter();
    }
}
