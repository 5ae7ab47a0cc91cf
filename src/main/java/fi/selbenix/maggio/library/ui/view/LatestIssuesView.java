/*
 * Lays out one inflated cover-and-title child per catalog entry in a grid of rows, scaling the
 * covers so each row fills the available width. setIssues rebuilds the children and their view
 * holders, which are keyed by entry UUID, and each child's tag holds its list index for onClick.
 * onMeasure picks the column count from the screen's effective width in dp and the layout
 * priority. It then computes cover sizes for the current orientation and an alternate set for the
 * other one. onLayout reads mColumnCount, mRowCount and both size lists, so it depends on a
 * measure pass having run after the last setIssues; when the height spec is bounded, all entries
 * go in a single row instead.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import fi.joroistenlehti.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {
    /**
     * Each layout priority selects one of four column-count tables in
     * calculateNumColumnsForEffectiveWidth.
     */
    public final static int FILL_WIDTH = 0;
    public final static int REDUCED_HEIGHT = 1;
    public final static int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public final static int LESS_REDUCED_HEIGHT = 3;

    @IntDef({
            FILL_WIDTH,
            REDUCED_HEIGHT,
            FILL_WIDTH_EXTRA_HEIGHT,
            LESS_REDUCED_HEIGHT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutPriority {
    }

    /**
     * Width thresholds in dp, compared against the effective width (screen width minus four
     * horizontal margins) to choose a column count.
     */
    private static final int WIDTH_DP_LOW = 450;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_HIGH = 1100;
    /**
     * Portrait height-to-width ratio above which LESS_REDUCED_HEIGHT uses three columns instead of
     * five.
     */
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;
    /**
     * Screen sizes read once at construction; onMeasure passes the one for the current
     * orientation, and the other for the alternate sizes, to the column-count rules.
     */
    private final IntSize mPortraitSize;
    private final IntSize mLandscapeSize;

    /**
     * Height in dp reserved under each cover for its title, converted with the display density
     * wherever rows are measured or laid out.
     */
    private static final int SPACE_FOR_TITLE_DP = 23;

    /**
     * Filled by createViews and cleared by setIssues, so it holds holders only for the current
     * entries.
     */
    private final Map<UUID, IssueViewHolder> mIssueViewHolders = new HashMap<>();

    private Listener mListener;
    private List<CatalogEntry> mIssues;
    /**
     * Cover sizes by entry index for the current orientation; mAlternateCoverSizes holds the sizes
     * for the other orientation and is passed along with them to the image loader.
     */
    private List<IntSize> mCoverSizes;
    private List<IntSize> mAlternateCoverSizes;
    private List<View> mIssueViews;

    /**
     * Set by onMeasure and read by onLayout; both stay zero until the first measure, which makes
     * onLayout return without placing anything.
     */
    private int mColumnCount;
    private int mRowCount;
    private LayoutInflater mInflater;
    private int mGravity = Gravity.CENTER_HORIZONTAL;
    @LayoutPriority private int mLayoutPriority = FILL_WIDTH;
    /**
     * Initial title color from resources, applied to each title in createViews.
     */
    private int mIssuesTitleColor = ContextCompat.getColor(getContext(), R.color.m_card_issue_text_title);

    public LatestIssuesView(Context context) {
        this(context, null);
    }

    public LatestIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = LayoutInflater.from(getContext());

        // Both orientation sizes are captured here so that alternate cover sizes can be computed
        // without a rotation.
        DisplayResolution displayResolution = ImageLoading.displayResolution(context);
        mPortraitSize = new IntSize(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight);
        mLandscapeSize = new IntSize(displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight);
    }

    private static int calculateNumColumnsForEffectiveWidth(int effectiveWidth, @LayoutPriority int layoutPriority, IntSize displaySizePortrait) {
        switch (layoutPriority) {
            case FILL_WIDTH:
                return calculateNumColumnsForFillWidthMode(effectiveWidth);
            case REDUCED_HEIGHT:
                return calculateNumColumnsForReducedHeightMode(effectiveWidth);
            case FILL_WIDTH_EXTRA_HEIGHT:
                return calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth, displaySizePortrait);
            case LESS_REDUCED_HEIGHT:
                return calculateNumColumnsForLessReducedHeightMode(effectiveWidth, displaySizePortrait);
        }
        // Reached only for an int outside the four LayoutPriority values.
        throw new IllegalStateException("Unsuported LayoutPriority");
    }

    /**
     * Example: 296 dp gives 2 columns, 600 dp gives 3, 900 dp gives 4 and 1200 dp gives 5.
     */
    private static int calculateNumColumnsForFillWidthMode(int effectiveWidth) {
        if (effectiveWidth < WIDTH_DP_LOW) {
            return 2;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            return 3;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            return 4;
        }
        return 5;
    }

    /**
     * Two columns are used only for widths of at least 450 dp when the given size is taller than
     * wide; a null size, a narrower width or a wide size falls back to the fill-width table.
     */
    private static int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidth, IntSize displaySizePortrait) {
        if (displaySizePortrait == null || effectiveWidth < WIDTH_DP_LOW) {
            return calculateNumColumnsForFillWidthMode(effectiveWidth);
        }
        if (displaySizePortrait.width > displaySizePortrait.height) {
            return calculateNumColumnsForFillWidthMode(effectiveWidth);
        } else {
            return 2;
        }
    }

    /**
     * Uses the same thresholds as the fill-width table but more columns, so covers are narrower
     * and rows lower: 3, 5, 6 or 7.
     */
    private static int calculateNumColumnsForReducedHeightMode(int effectiveWidth) {
        if (effectiveWidth < WIDTH_DP_LOW) {
            return 3;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            return 5;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            return 6;
        }
        return 7;
    }

    private static int calculateNumColumnsForLessReducedHeightMode(int effectiveWidth, IntSize displaySizePortrait) {
        if (displaySizePortrait == null || effectiveWidth < WIDTH_DP_LOW) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidth);
        }
        if (displaySizePortrait.width > displaySizePortrait.height) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidth);
        }
        // Example: 1080x1920 gives 1.78, which is above 1.4, so 3 columns; 1200x1600 gives 1.33,
        // so 5.
        float displayRatio = (float) displaySizePortrait.height / (float) displaySizePortrait.width;
        if (displayRatio > NARROW_ASPECT_RATIO_LIMIT) {
            return 3;
        }
        return 5;
    }

    /**
     * Returns one size per entry in index order, with the covers in a row at close to a shared
     * height. Example: usableWidth 1000, 3 columns, a 20 px spacing dimension and 200x300 covers
     * give spacing 40 and reducedWidth 320, and every cover is 480 tall at that width, so a full
     * row gets three 320x480 covers. A last row of two gets rowWidth 1000 - 40 - 320 = 640, split
     * into two 320 px covers, so a partial row keeps the full-row cover widths.
     */
    private static List<IntSize> calculateCoverSizes(int usableWidth, int columnCount, int rowCount, List<CatalogEntry> issues, Context context) {
        if (issues == null) {
            return new ArrayList<>();
        }
        ArrayList<IntSize> sizeList = new ArrayList<>(issues.size());

        // The total gap between columns is counted for a full row, even when the last row is
        // shorter.
        int spacing = (columnCount - 1) * (int) context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int reducedWidth = (int) ((usableWidth - spacing) / (float) columnCount);

        // The tallest cover at the column width sets a common height, so covers with a wider
        // aspect ratio take more of the row.
        int maxHeight = 0;
        for (CatalogEntry issue : issues) {
            int reducedHeight = (int) Math.floor((float) (reducedWidth * issue.getCoverImageSize().height) / issue.getCoverImageSize().width);
            maxHeight = Math.max(maxHeight, reducedHeight);
        }

        for (int i = 0; i < rowCount; i++) {

            // First pass: each cover's width when scaled to maxHeight, summed over the covers
            // actually present in this row.
            int sumWidths = 0;
            int actualIssuesInRow = 0;
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                if (index >= issues.size()) {
                    break;
                }
                CatalogEntry issue = issues.get(index);
                actualIssuesInRow++;
                int width = (int) ((float) (issue.getCoverImageSize().width * maxHeight) / issue.getCoverImageSize().height);
                sumWidths += width;
            }

            // A row that is not full keeps the width of its missing covers free
            int reducedSpacing = (int) ((columnCount - actualIssuesInRow) * reducedWidth);
            int rowWidth = usableWidth - spacing - reducedSpacing;
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                if (index >= issues.size()) {
                    break;
                }
                CatalogEntry issue = issues.get(index);
                int width = (int) ((float) (issue.getCoverImageSize().width * maxHeight) / issue.getCoverImageSize().height);
                // Each cover gets the share of the row width that matches its width at the common
                // height; rounding up can make a row a few pixels wider than rowWidth.
                float scale = (float) width / (float) sumWidths;
                int finalWidth = (int) Math.ceil(scale * rowWidth);
                int finalHeight = (int) Math.ceil((float) finalWidth * issue.getCoverImageSize().height / issue.getCoverImageSize().width);

                sizeList.add(new IntSize(finalWidth, finalHeight));
            }
        }
        return sizeList;
    }

    /**
     * For each row, adds the first cover's height plus the title space, then adds twice the
     * spacing between rows, which matches how onLayout advances y. coverSizes must hold an entry
     * at index columnCount * i for every row.
     */
    private static int calculateTotalHeight(int rowCount, int columnCount, List<IntSize> coverSizes, Context context) {
        int spacing = (int) context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int heightForTitle = (int) (SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);
        int sum = 0;
        for (int i = 0; i < rowCount; i++) {
            int firstElementInRow = columnCount * i;
            int itemHeight = coverSizes.get(firstElementInRow).height;
            sum += itemHeight + heightForTitle;
        }
        return sum + ((rowCount - 1) * spacing * 2);
    }

    /**
     * Returns null before any setIssues call, or for a UUID that is not among the current entries.
     */
    @Override
    public IssueViewHolder getIssueViewHolder(UUID issueId){
        if (mIssues == null) return null;
        return mIssueViewHolders.get(issueId);
    }

    @Override
    public void onClick(View v) {
        // The tag is the entry's index in mIssues, set in createViews.
        int index = (int) v.getTag();
        if (mListener != null && mIssues != null) {
            mListener.onIssueClicked(mIssues.get(index), v.findViewById(R.id.m_image));
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nothing is placed until views exist and onMeasure has set the grid dimensions.
        if (mIssueViews == null || mIssueViews.size() == 0) return;
        if (mColumnCount == 0 || mRowCount == 0) return;
        int heightForTitle = (int) (getContext().getResources().getDisplayMetrics().density * SPACE_FOR_TITLE_DP);
        int totalWidth = right - left;
        int spacing = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int y = 0;
        for (int i = 0; i < mRowCount; i++) {
            int startCoverIndexInRow = mColumnCount * i;
            // Example: with 7 views in 3 columns, row 2 starts at 6 and ends at 6 + min(1, 3) = 7.
            int endCoverIndexInRow = startCoverIndexInRow + Math.min(mIssueViews.size() - mColumnCount * i, mColumnCount);
            int reminderSpacing = spacing;
            int reminderWidth = 0;
            // Only a partly filled row under CENTER_HORIZONTAL is centered; full rows and other
            // gravities start at x 0, with the spacing dimension between covers.
            boolean needsCalculatingSpacing = mGravity == Gravity.CENTER_HORIZONTAL && (endCoverIndexInRow - startCoverIndexInRow) < mColumnCount;
            if (needsCalculatingSpacing) {
                int sum = 0;
                for (int j = startCoverIndexInRow; j < endCoverIndexInRow; j++) {
                    sum += mCoverSizes.get(j).width;
                }
                int sumWidthWithSpacing = sum + (spacing * (endCoverIndexInRow - startCoverIndexInRow - 1));
                reminderWidth = totalWidth - sumWidthWithSpacing;
                int coversInRow = endCoverIndexInRow - startCoverIndexInRow;
                if (coversInRow > 1) {
                    float averageImageWidth = sum / (float) coversInRow;
                    // The gap is capped at the average cover width. Example: a width of 1000,
                    // spacing of 20 and two 320 px covers leave reminderWidth 340 and a gap of
                    // min(320, 113) = 113, so x starts at (340 - 113) / 2 = 113.
                    reminderSpacing = (int) Math.min(averageImageWidth, reminderWidth / (float) (coversInRow + 1));
                } else {
                    // A single cover gets no gap, so x becomes half the leftover width and the
                    // cover is centered.
                    reminderSpacing = 0;
                }
            }

            int x = needsCalculatingSpacing ? (reminderWidth - reminderSpacing) / 2 : 0;
            for (int j = 0; j < mColumnCount; j++) {
                int index = i * mColumnCount + j;
                if (index >= mIssueViews.size()) {
                    break;
                }

                IntSize size = mCoverSizes.get(index);
                IntSize alternateSize = mAlternateCoverSizes.get(index);
                View view = mIssueViews.get(index);
                ImageView coverImageView = view.findViewById(R.id.m_image);

                // The image's layout params take the computed cover size before the child is
                // measured and placed, with room for the title below.
                ViewGroup.LayoutParams params = coverImageView.getLayoutParams();
                params.width = size.width;
                params.height = size.height;
                coverImageView.setLayoutParams(params);
                view.measure(size.width, size.height + heightForTitle);
                view.layout(x, y, x + size.width, y + size.height + heightForTitle);
                x += size.width + reminderSpacing;

                CatalogEntry issue = mIssues.get(index);
                // Loads only when the image has no drawable or holds a bitmap of another width, so
                // repeated layouts with unchanged sizes do not reload.
                if (!coverIsLoaded(coverImageView, size.width)) {
                    ImageLoading.loadCoverImages(size,
                            alternateSize,
                            ImageLoading.maximumSizeForCoverThumbnail(getContext(), issue.getCoverImageSize()),
                            issue.getCoverImageUrl(),
                            coverImageView);
                }
            }
            // Row height comes from the row's first cover, and rows are separated by twice the
            // spacing, the same as in calculateTotalHeight.
            y += mCoverSizes.get(mColumnCount * i).height + heightForTitle + (spacing * 2);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        // With no entries or no views, the view takes the given width and zero height.
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            setMeasuredDimension(width, 0);
            return;
        }

        // A bounded or exact height means a single row holding every entry, sized to the given
        // width, with the same sizes reused as the alternate set.
        if (heightMode != View.MeasureSpec.UNSPECIFIED) {
            mColumnCount = mIssues.size();
            mRowCount = 1;
            mCoverSizes = calculateCoverSizes(width, mColumnCount, mRowCount, mIssues, getContext());
            mAlternateCoverSizes = mCoverSizes;
            setMeasuredDimension(width, height);
            return;
        }

        IntSize displaySize = ImageLoading.displaySize(getContext());
        // The effective width subtracts four horizontal margins from the screen width. Example:
        // 1080 px at density 3 with a 48 px margin dimension gives 1080 - 192 = 888 px, or 296 dp,
        // which is 2 columns under FILL_WIDTH.
        int allWidthPadding = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin) * 4;
        int portraitWidth = Math.min(displaySize.width, displaySize.height);
        int portraitEffectiveWidth = portraitWidth - allWidthPadding;
        int landscapeWidth = Math.max(displaySize.width, displaySize.height);
        int landscapeEffectiveWidth = landscapeWidth - allWidthPadding;

        // widthInPortrait holds the effective width of the current orientation, and
        // widthInLandscape that of the other orientation.
        boolean isPortrait = displaySize.width < displaySize.height;
        int widthInPortrait = isPortrait ? portraitEffectiveWidth : landscapeEffectiveWidth;
        int widthInLandscape = isPortrait ? landscapeEffectiveWidth : portraitEffectiveWidth;
        int widthInDp = (int) (widthInPortrait / getContext().getResources().getDisplayMetrics().density);
        IntSize displaySizePortrait = isPortrait ? mPortraitSize : mLandscapeSize;
        mColumnCount = calculateNumColumnsForEffectiveWidth(widthInDp, mLayoutPriority, displaySizePortrait);
        // Example: 7 entries in 3 columns give ceil(7 / 3) = 3 rows.
        mRowCount = (int) Math.ceil((float) mIssues.size() / mColumnCount);
        mCoverSizes = calculateCoverSizes(widthInPortrait, mColumnCount, mRowCount, mIssues, getContext());
        // The alternate sizes repeat the grid calculation with the other orientation's width and
        // stored screen size.
        int landscapeWidthInDp = (int) (widthInLandscape / getContext().getResources().getDisplayMetrics().density);
        IntSize displaySizeInLandscape = isPortrait ? mLandscapeSize : mPortraitSize;
        int columnCount = calculateNumColumnsForEffectiveWidth(landscapeWidthInDp, mLayoutPriority, displaySizeInLandscape);
        mAlternateCoverSizes = calculateCoverSizes(widthInLandscape, columnCount, (int) Math.ceil((float) mIssues.size() / columnCount), mIssues, getContext());
        // The measured height follows the current orientation's rows; the width is taken from the
        // spec as given.
        setMeasuredDimension(width, calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext()));
    }

    /**
     * A drawable that is not a bitmap counts as loaded; a bitmap drawable counts only when its
     * bitmap is null or already targetWidth wide.
     */
    private boolean coverIsLoaded(ImageView coverImageView, int targetWidth) {
        Drawable drawable = coverImageView.getDrawable();
        boolean coverIsLoaded = drawable != null;
        if (coverIsLoaded && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            coverIsLoaded = bitmap == null || bitmap.getWidth() == targetWidth;
        }
        return coverIsLoaded;
    }

    /**
     * Only Gravity.CENTER_HORIZONTAL changes the layout, and only for rows that are not full.
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    /**
     * Rebuilds every child view and view holder; passing null clears the views from the layout and
     * empties the mIssueViews list.
     */
    public void setIssues(List<CatalogEntry> issues) {
        mIssues = issues;
        mIssueViewHolders.clear();
        removeAllViews();
        createViews();
        requestLayout();
    }

    /**
     * Only views created afterwards by setIssues pick up the color; existing titles keep theirs.
     */
    public void setIssuesTitleColor(int color){
        mIssuesTitleColor = color;
        invalidate();
    }

    /**
     * Triggers a new measure pass, which recomputes the columns, rows and cover sizes.
     */
    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        this.mLayoutPriority = layoutPriority;
        requestLayout();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Always replaces mIssueViews, so after a null or empty list it is empty rather than null.
     */
    private void createViews() {
        mIssueViews = new ArrayList<>();
        if (mIssues == null || mIssues.size() == 0) {
            return;
        }
        int issuesCount = mIssues.size();
        for (int i = 0; i < issuesCount; i++) {
            CatalogEntry issue = mIssues.get(i);
            // Null entries get no view, but each tag still records the entry's index in mIssues.
            if (issue != null) {
                View view = mInflater.inflate(R.layout.m_issue_view, this, false);
                TextView issueTitle = view.findViewById(R.id.m_name);
                issueTitle.setText(issue.getName());
                issueTitle.setTextColor(mIssuesTitleColor);
                mIssueViews.add(view);
                addView(view);
                // Holders are keyed by UUID, so a later entry with the same UUID replaces the
                // earlier holder.
                mIssueViewHolders.put(issue.getUuid(), new IssueViewHolder(view));
                view.setTag(i);
                view.setClickable(true);
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Receives the clicked entry and the child's cover image view.
     */
    public interface Listener {
        void onIssueClicked(CatalogEntry issue, View coverImage);
    }
}
