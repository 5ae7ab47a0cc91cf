/*
 * Presents one page of an issue to the view layer. It either wraps an existing Page or, for a slot
 * ad, builds a placeholder Page. The placeholder is tied to the issue, flagged as a slot ad page,
 * and given portrait and landscape orientations sized 1 by 1, each with a single 1 by 1 thumbnail.
 * The page keeps its own index in the issue, which IssueViewModel raises when ads are inserted
 * before it, while content numbering is recomputed from the issue's page list.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Starts from the Page's index but is tracked separately; incrementIndexInIssue changes only
     * this copy and not the Page.
     */
    private int mIndexInIssue;
    /**
     * Set only for slot ad pages, where it marks the page as an ad and supplies the ad flight.
     */
    private final SlotAdInfo mSlotAdInfo;

    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = mPage.getIndexInIssue();
        mSlotAdInfo = null;
    }

    public PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation po = new PageOrientation();
        po.setOrientation(orientation);
        po.setPage(page);
        po.setPageSize(new Size(1f, 1f));

        Thumbnail t = new Thumbnail();
        t.setSize(new Size(1f, 1f));

        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(t);
        po.setThumbnails(thumbnails);

        return po;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    /**
     * Walks the issue's pages in order, counting only non-ad pages, and returns the zero-based
     * count at the page with a matching GUID. Example: for pages [content, ad, content], the third
     * page gives 1. Ad pages and pages that are not found give -1.
     */
    public int getContentIndexInIssue() {
        if (mPage.isAdPage()) {
            return -1;
        }

        int contentIndex = -1;
        for (Page issuePage : mPage.getIssue().getPages()) {
            if (issuePage.isAdPage()) {
                continue;
            }

            contentIndex++;
            if (issuePage.getGuid().equals(mPage.getGuid())) {
                return contentIndex;
            }
        }
        return -1;
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        // A page without an article yields null, and so does getTitle.
        return article == null ? null : article.getKicker();
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        return article == null ? null : article.getTitle();
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
            "mPage=" + mPage +
            ", mIndexInIssue=" + mIndexInIssue +
            '}';
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * One-based counterpart: the first content page gives 1, while ad pages and unmatched pages
     * give 0.
     */
    public int getIndexForExternalUse() {
        return getContentIndexInIssue() + 1;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public Page getPage() {
        return mPage;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public SlotAdFlight getSlotAdFlight() {
        // Regular pages have no slot ad info and return null.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    public boolean isAdPage() {
        // True both for pages the Issue flags as ads and for slot ad placeholders built from a
        // SlotAdInfo.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }
}
