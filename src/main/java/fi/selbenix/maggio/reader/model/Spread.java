package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One spread of an issue: a left and/or a right page shown side by side, read from and written
 * back to JSON with the keys "indexInIssue", "forcedPageOrientation", "leftPage" and "rightPage".
 */
public class Spread extends BaseModel {

    /**
     * This is not part of the JSON; setIssue sets it. While it is null, frameForPage uses one
     * slot. It must be set before allImageSizes is called.
     */
    private Issue mIssue;
    private int mIndexInIssue;
    private Page mLeftPage;
    private Page mRightPage;
    /**
     * INVALID means no forced orientation. hasForcedPageOrientation treats null the same way.
     */
    private Orientation mForcedPageOrientation = Orientation.INVALID;

    public Spread() { }

    public Spread(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mIndexInIssue = json.getInt("indexInIssue");
        // When the key is absent the orientation stays INVALID. Writing always puts the key,
        // storing INVALID's int when there is none.
        if (json.has("forcedPageOrientation")) {
            mForcedPageOrientation = Orientation.fromInt(json.getInt("forcedPageOrientation"));
        }
        // Either page may be absent. With both absent the spread has zero pages and every frame is
        // empty.
        if (json.has("leftPage")) {
            mLeftPage = new Page(json.getJSONObject("leftPage"));
        }
        if (json.has("rightPage")) {
            mRightPage = new Page(json.getJSONObject("rightPage"));
        }
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);
        // Only pages that are present are woken, after this spread itself.
        for (Page page : getPages()) {
            page.awakeFromJSONRepresentation();
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("indexInIssue", mIndexInIssue);
        json.put("forcedPageOrientation", mForcedPageOrientation.toInt());
        if (mLeftPage != null) json.put("leftPage", mLeftPage.jsonRepresentation());
        if (mRightPage != null) json.put("rightPage", mRightPage.jsonRepresentation());
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("indexInIssue");
        return keys;
    }

    /**
     * The pages of this spread in reading order, left page first.
     */
    public ArrayList<Page> getPages() {
        // A new list is built on each call, so changing it leaves the spread unchanged.
        ArrayList<Page> pages = new ArrayList<>();
        if (mLeftPage != null) pages.add(mLeftPage);
        if (mRightPage != null) pages.add(mRightPage);
        return pages;
    }

    public int getPageCount() {
        return getPages().size();
    }

    public Page getFirstPage() {
        // With one page, the first and last page are the same page.
        return mLeftPage != null ? mLeftPage : mRightPage;
    }

    public Page getLastPage() {
        return mRightPage != null ? mRightPage : mLeftPage;
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != null && mForcedPageOrientation.isValid();
    }

    /**
     * Thumbnails of a spread locked to landscape are always laid out in landscape.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mForcedPageOrientation == Orientation.LANDSCAPE;
    }

    /**
     * The page orientation the pages are shown in when the spread is shown in the given
     * orientation.
     */
    private Orientation pageOrientationFor(Orientation spreadOrientation) {
        return hasForcedPageOrientation() ? mForcedPageOrientation : spreadOrientation;
    }

    /**
     * Falls back to the other orientation when the page has no rendering in this one. For example,
     * a portrait-only page is measured in portrait even in landscape.
     */
    private static Size pageSize(Page page, Orientation orientation) {
        if (!page.hasPageOrientationForOrientation(orientation)) {
            orientation = orientation.getOtherOrientation();
        }
        return page.getPageOrientation(orientation).getPageSize();
    }

    /**
     * The frame of the given page when the spread is fitted and centred into a frame of the given
     * size. In a spread layout issue the spread has a slot for a left and a right page (an empty
     * slot takes the size of the other page), unless one page layout is asked for with
     * isFirstPageDouble false and the spread has one page. Ad pages fill the frame. Pages not in
     * this spread get an empty frame.
     */
    public Rect frameForPage(Page page, Size frameSize, Orientation orientation, boolean isFirstPageDouble,
                             boolean isLastPageDouble, boolean reverseDirection, boolean isRtl) {
        // Membership is decided by identity, not equals.
        if (page == null || (page != mLeftPage && page != mRightPage)) {
            return new Rect();
        }
        // Ad pages sit alone in their spread and fill the whole frame.
        if (page.wantsFullscreenLayout()) {
            return new Rect(0, 0, Math.round(frameSize.width), Math.round(frameSize.height));
        }

        Orientation pageOrientation = pageOrientationFor(orientation);
        // A page set on both sides fails mLeftPage != mRightPage, so it gets a single slot even
        // though getPageCount is 2.
        boolean twoSlots = mIssue != null && mIssue.usesSpreadLayout()
                && mLeftPage != mRightPage && (getPageCount() == 2 || isFirstPageDouble);

        Size leftSize = mLeftPage != null ? pageSize(mLeftPage, pageOrientation) : null;
        Size rightSize = mRightPage != null ? pageSize(mRightPage, pageOrientation) : null;
        // An empty slot borrows the other page's size, so a lone page keeps to its half. For
        // example, a lone 600x800 right page makes a 1200x800 spread and sits at offset 600.
        if (leftSize == null) leftSize = rightSize;
        if (rightSize == null) rightSize = leftSize;

        float totalWidth;
        float totalHeight;
        float offsetInSpread;
        Size ownSize = page == mLeftPage ? leftSize : rightSize;
        if (twoSlots) {
            totalWidth = leftSize.width + rightSize.width;
            totalHeight = Math.max(leftSize.height, rightSize.height);
            offsetInSpread = page == mLeftPage ? 0f : leftSize.width;
        } else {
            totalWidth = ownSize.width;
            totalHeight = ownSize.height;
            offsetInSpread = 0f;
        }
        // Zero or negative sizes give an empty frame instead of an infinite scale.
        if (totalWidth <= 0 || totalHeight <= 0) {
            return new Rect();
        }

        // Fit by the tighter axis, then centre. For example, a 1200x800 spread in a 1000x1000
        // frame gives scale 0.833 and originY 166.7, so the right page is (500, 167, 1000, 834).
        float scale = Math.min(frameSize.width / totalWidth, frameSize.height / totalHeight);
        float originX = (frameSize.width - totalWidth * scale) / 2f;
        float originY = (frameSize.height - totalHeight * scale) / 2f;

        int left = Math.round(originX + offsetInSpread * scale);
        // A page shorter than the spread is centred vertically in the spread's height.
        int top = Math.round(originY + (totalHeight - ownSize.height) * scale / 2f);
        // Right and bottom add the rounded size to the rounded origin, so each frame keeps its own
        // rounded size.
        int right = left + Math.round(ownSize.width * scale);
        int bottom = top + Math.round(ownSize.height * scale);
        return new Rect(left, top, right, bottom);
    }

    /**
     * The frame of the whole spread fitted into the bounding size.
     */
    public Rect frameForBoundingSize(Size boundingSize, Orientation orientation) {
        Rect result = null;
        for (Page page : getPages()) {
            // Each page is measured with two slots allowed, so the union covers the whole spread.
            // Empty page frames leave the union unchanged.
            Rect pageFrame = frameForPage(page, boundingSize, orientation, true, false, true, true);
            if (result == null) {
                result = pageFrame;
            } else {
                result.union(pageFrame);
            }
        }
        return result != null ? result : new Rect();
    }

    /**
     * The image sizes needed for the page in the given page orientation: first the full page size,
     * then the thumbnail size for each spread orientation that shows the page in that page
     * orientation (landscape first, portrait last).
     */
    public ArrayList<Size> allImageSizes(Page page, Orientation orientation) {
        ArrayList<Size> sizes = new ArrayList<>();
        // Unlike pageSize, this tries no fallback to the other orientation.
        sizes.add(page.getPageOrientation(orientation).getPageSize());

        Orientation[] spreadOrientations = { Orientation.LANDSCAPE, Orientation.PORTRAIT };
        for (Orientation spreadOrientation : spreadOrientations) {
            // With a forced orientation, both spread orientations show the page in it, so up to
            // two thumbnail sizes follow.
            if (pageOrientationFor(spreadOrientation) != orientation) {
                continue;
            }
            // In one page layout, a spread orientation the issue doesn't support gets no thumbnail
            // size.
            if (!mIssue.usesSpreadLayout() && !mIssue.supportsOrientation(spreadOrientation)) {
                continue;
            }
            Size gridSize = mIssue.sizeOfGridThumbnailInOrientation(spreadOrientation);
            Rect frame = frameForPage(page, gridSize, spreadOrientation, true, false, true, true);
            // An empty frame adds nothing, for example for a zero-sized page.
            if (frame.width() > 0 && frame.height() > 0) {
                sizes.add(new Size(frame.width(), frame.height()));
            }
        }
        return sizes;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    public void setLeftPage(Page leftPage) {
        mLeftPage = leftPage;
    }

    public Page getRightPage() {
        return mRightPage;
    }

    public void setRightPage(Page rightPage) {
        mRightPage = rightPage;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public void setForcedPageOrientation(Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }

    @Override
    public String toString() {
        return "Spread{indexInIssue=" + mIndexInIssue + ", leftPage=" + mLeftPage + ", rightPage=" + mRightPage
                + ", forcedPageOrientation=" + mForcedPageOrientation + '}';
    }
}
