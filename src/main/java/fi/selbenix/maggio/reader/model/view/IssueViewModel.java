/*
 * Wraps an Issue with view models for its spreads and pages, and splices slot ads in as extra
 * one-page spreads. Spread view models are built first, and each creates view models for its own
 * pages. The page list is then filled by looking up those same objects, so a page reached through
 * the list or through its spread is one instance. addSlotInfos inserts ad spreads and pages into
 * both lists and raises the stored indexes of the spreads after them. Most remaining getters
 * forward to the Issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // The order matters because createPageViewModels searches mSpreads, so the spreads must
        // exist first.
        mSpreads = createSpreadViewModels(mIssue.getSpreads(), this);
        mPages = createPageViewModels(mIssue.getPages());
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> result = new ArrayList<>();

        // Each page takes the view model from the first spread holding that exact Page object. A
        // page owned by no spread makes construction fail with IllegalStateException.
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            result.add(pageViewModel);
        }
        return result;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> result = new ArrayList<>();

        for (Spread spread : spreads) {
            result.add(new SpreadViewModel(spread, issueViewModel));
        }

        return result;
    }

    public void addSlotInfos(List<SlotAdInfo> slotInfos) {
        // offset counts the ads already inserted, so each earlier insertion shifts later targets
        // by one. Example: ads for spreads 2 and 5 land at 2 and 6, because the first ad pushed
        // the old spread 5 to position 6.
        int offset = 0;

        for (SlotAdInfo slotAdInfo : slotInfos) {
            int spreadIndex = slotAdInfo.getSpreadIndex() + offset;
            // The ad takes the position of the spread currently at spreadIndex and reuses that
            // spread's first page index as its own page index.
            int pageIndex = mSpreads.get(spreadIndex).getFirstPage().getIndexInIssue();

            SpreadViewModel spreadViewModel = new SpreadViewModel(slotAdInfo, spreadIndex, pageIndex, this);

            // The ad spread has a single page, which it exposes as its left page.
            mPages.add(pageIndex, spreadViewModel.getLeftPage());
            mSpreads.add(spreadIndex, spreadViewModel);

            // Every later spread, and each page it holds, has its stored index raised by one so
            // that it keeps matching its new position.
            int currentSpreadIndex = spreadIndex + 1;
            while (currentSpreadIndex < mSpreads.size()) {
                SpreadViewModel spreadAtCurrentIndex = mSpreads.get(currentSpreadIndex);
                spreadAtCurrentIndex.incrementIndexInIssue();

                for (PageViewModel pageViewModel : spreadAtCurrentIndex.getPages()) {
                    pageViewModel.incrementIndexInIssue();
                }

                currentSpreadIndex++;
            }

            offset++;
        }
    }

    public List<Article> getArticlesForToc() {
        List<Article> articlesForToc = mIssue.getArticlesForToc();
        // An empty list replaces null so callers can iterate without a check.
        return articlesForToc == null ? new ArrayList<Article>() : articlesForToc;
    }

    public PageViewModel getPage(int i) {
        return mPages.get(i);
    }

    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spread : mSpreads) {
            if (spread.isSlotAdSpread()) {
                spread.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
            "mIssue=" + mIssue +
            ", mSpreads=" + mSpreads +
            ", mPages=" + mPages +
            '}';
    }

    /**
     * Matches by GUID rather than identity, so a different Page instance with the same GUID still
     * finds its view model. Returns null when nothing matches.
     */
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel : mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }
        return null;
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() {
        return mIssue.getID();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public String getProduct() {
        return mIssue.getProduct();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public SpreadViewModel getSpread(int i) {
        return mSpreads.get(i);
    }

    public SpreadViewModel[] getSpreads() {
        // Returns a new array, so changing it does not alter the internal list; the elements
        // themselves are shared.
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public int pageCount() {
        return mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }
}
