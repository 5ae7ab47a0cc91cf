/*
 * Lays out up to a limited number of article headlines in a grid, each inflated from
 * m_headline_news with an optional image, title and formatted date. setArticles caps the count at
 * six and builds the children, and onMeasure can then change the count to the rows that fit the
 * available height times the column count, rebuilding only when that number changes. Each child is
 * tagged with its article index so clicks reach the Listener as that index. An image loader
 * factory must be set before any article that has a list image URL is shown.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import fi.joroistenlehti.R;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoader;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is used for showing the most important articles in the issue preview area.
 */

public class HeadlinesView extends GridLayout implements View.OnClickListener
{
    /**
     * @brief Interface for HeadlinesView listener
     */
    public interface Listener
    {
        void onHeadlineClicked(int articleIndex);
    }


    /**
     * Cap applied only in setArticles.
     */
    private static final int MAX_HEADLINES_NUMBER = 6;
    public static final int IMAGE_WIDTH_DP = 150;
    /**
     * Height of one headline row; onMeasure divides the available height by it to find how many
     * rows fit.
     */
    private static final int TOTAL_HEADLINE_HEIGHT_DP = 129;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    private final DateFormatter mDateFormatter;
    private NewsArticle[] mArticles;
    private NewsFeedFrontImageLoaderFactory mImageLoaderFactory;
    /**
     * Loaders for the current children; cleared and refilled on every rebuild.
     */
    private List<NewsFeedFrontImageLoader> mImageLoaders = new ArrayList<>();

    // Number of articles to show as headlines
    private int mNumHeadlines = 0;
    private boolean mUseReducedSmallFont = false;

    private Listener mListener;

    public HeadlinesView(Context context)
    {
        this(context, null);
    }

    public HeadlinesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Dates follow the device's 12/24-hour setting.
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    private void updateSubviews()
    {
        // Rebuilds from scratch, so calling it repeatedly never duplicates children.
        removeAllViews();
        mImageLoaders.clear();
        if (mArticles == null) {
            return;
        }

        int columnCount = getColumnCount();
        // Keeps calculateRowCount from dividing by zero when no column count has been set.
        if (columnCount < 1) {
            Log.warn("set the column count before populating the view");
            columnCount = 1;
        }

        setRowCount(calculateRowCount(columnCount));

        for (int i = 0; i < mNumHeadlines; i++) {
            // Safe to index: both setArticles and onMeasure bound mNumHeadlines by
            // mArticles.length.
            NewsArticle currentArticle = mArticles[i];
            View headlineLayout = mLayoutInflater.inflate(R.layout.m_headline_news,
                this, false);
            ImageView imageView = headlineLayout.findViewById(R.id.m_news_image);
            TextView headlineTitle = headlineLayout.findViewById(R.id.m_news_title);
            TextView headlineDate = headlineLayout.findViewById(R.id.m_news_date);

            if (mUseReducedSmallFont) {
                // Switch the headline title to TextAppearance.Medium when requested.
                headlineTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            }

            if (currentArticle.getListImageUrl() != null) {
                if (mImageLoaderFactory == null) {
                    // Fails fast when an article needs an image but setImageLoaderFactory was
                    // never called.
                    throw new IllegalStateException("mImageLoaderFactory is null");
                }
                NewsFeedFrontImageLoader imageLoader = mImageLoaderFactory.loader(imageView);
                mImageLoaders.add(imageLoader);
                imageLoader.loadArticleFrontImage(currentArticle);
            } else {
                // Without an image the title and date take the space.
                imageView.setVisibility(View.GONE);
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            headlineTitle.setText(currentArticle.title);
            headlineDate.setText(mDateFormatter.getFormattedDate(currentArticle.date));
            // The tag carries the article index that onClick reports.
            headlineLayout.setTag(i);
            headlineLayout.setClickable(true);
            headlineLayout.setOnClickListener(this);
            // Inserted at position i so child order matches article order.
            addView(headlineLayout, i);
        }
    }

    /**
     * Calculates grid's row count depending its column count and headlines number.
     *
     * @param columnCount Column count
     * @return Row count
     */
    private int calculateRowCount(int columnCount) {
        // Example: 5 headlines in 2 columns give ceil(2.5) = 3 rows.
        return (int) Math.ceil((float) mNumHeadlines / (float) columnCount);
    }

    @Override
    public void onClick(View view)
    {
        // Only headline children get this listener, and each has an Integer tag set during
        // updateSubviews.
        int clickedIndex = (Integer) view.getTag();
        if (mListener != null) {
            mListener.onHeadlineClicked(clickedIndex);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int columnCount = getColumnCount();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Example: a height of 400 px with 129 dp at a density of 1 gives 3 rows; with 2
            // columns up to 6 headlines fit.
            int totalDrawableHeadlines = (int)(Math.floor(height / Helpers.convertDpToPixels(
                mContext, TOTAL_HEADLINE_HEIGHT_DP)));
            int oldHeadlineNumber = mNumHeadlines;
            if (mArticles != null) {
                mNumHeadlines = Math.min(mArticles.length, totalDrawableHeadlines * columnCount);
            } else {
                mNumHeadlines = 0;
            }
            // Rebuilds only on a change, and before super.onMeasure, so the new children are the
            // ones measured.
            if (oldHeadlineNumber != mNumHeadlines){
                updateSubviews();
            }
        } else {
            // With an unbounded height the headline count stays as set and only the rows are
            // recomputed.
            setRowCount(calculateRowCount(columnCount));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the articles that are used to populate the subviews of this grid
     *
     * @param articles Array of articles to display as headlines
     */
    public void setArticles(NewsArticle[] articles) {
        // The array must be non-null, since its length is read here.
        mArticles = articles;
        mNumHeadlines = Math.min(articles.length, MAX_HEADLINES_NUMBER);
        updateSubviews();
    }

    public void setUseReducedSmallFont(boolean value) {
        // The flag only affects children built by a later updateSubviews.
        mUseReducedSmallFont = value;
        requestLayout();
    }

    public void setImageLoaderFactory(NewsFeedFrontImageLoaderFactory factory) {
        // Must be set before setArticles when articles carry a list image URL.
        mImageLoaderFactory = factory;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }
}
