/*
 * Shows an issue's spreads as a scrolling grid of thumbnails, leaving out slot ad spreads, and
 * reports page taps and contents button taps to a Listener. onCreate resolves the issue from the
 * presentation identifier argument, builds the list of viewable spreads and chooses a starting
 * spread from the page index argument; onCreateView then builds the grid and scrolls to that
 * spread. When scrolling stops, and once after the first layout, the page indexes of the visible
 * spreads go to the rule engine. The first visible spread's first page index is also written back
 * into the arguments. updateOrientation must run before getView, because it sets the orientation
 * and cell size that every thumbnail uses.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment {

    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page);
        void onToggleToc(View view);
    }

    /**
     * Argument read in onCreate to choose the starting spread. visibleSpreadsChanged overwrites
     * it, so a recreated fragment starts from the last scroll position.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    /**
     * Width and height of each grid cell, recomputed by updateOrientation for the current
     * orientation.
     */
    private Size mItemSize;
    private GridView mGridView;
    private RuleEngine mRuleEngine;

    private IssueViewModel mIssue;
    /**
     * Spreads shown in the grid, in issue order, without slot ad spreads. Grid positions index
     * this list, not the issue's spreads.
     */
    private List<SpreadViewModel> mViewableSpreads;
    /**
     * Spread chosen in onCreate; it stays fixed and is the one drawn as selected.
     */
    private SpreadViewModel mInitialSpread;
    /**
     * Starts equal to mInitialSpread and then follows the first visible spread as the grid
     * scrolls.
     */
    private SpreadViewModel mCurrentSpread;
    private BookmarksGateway mBookmarksGateway;
    private int mSelectionColor;
    private Listener mListener;

    private int mGetViewCount;
    private Orientation mOrientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isActivityFinishing()) {
            return;
        }
        final String presentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        // Optional argument; without it the selection color stays 0.
        if (getArguments().containsKey("MaggioSpreadSelectionColor")) {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(presentationIdentifier);
        if (info == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = info.getIssue();

        mViewableSpreads = new ArrayList<>();
        for (SpreadViewModel theSpread : mIssue.getSpreads()) {
            if (!theSpread.isSlotAdSpread()) {
                mViewableSpreads.add(theSpread);
            }
        }
        // Walks back from the given page toward page 0 and stops at the first spread with no ad ID
        // on its first or last page. For example, index 5 on an ad spread covering pages 4–5 moves
        // on to page 3; if page 3's spread has no ads, it is chosen. If every spread back to page
        // 0 has an ad, page 0's spread is kept. A missing argument reads as 0.
        for (int i = getArguments().getInt(KEY_PAGE_INDEX); i >= 0; --i) {
            PageViewModel theTappedPage = mIssue.getPage(i);
            mCurrentSpread = theTappedPage.getSpread();
            mInitialSpread = mCurrentSpread;
            if (mCurrentSpread.getFirstPage().getAdID() == null
                    && mCurrentSpread.getLastPage().getAdID() == null) {
                break;
            }
        }
        mRuleEngine = Maggio.getInstance().getRuleEngine();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isActivityFinishing()) {
            return null;
        }
        // Must run before the adapter's getView, which reads mOrientation and mItemSize.
        updateOrientation();
        View layout = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        TextView title = layout.findViewById(R.id.thumbnail_grid_toolbar_title);
        title.setText(mIssue.getTitle());

        ImageButton toggleDrawer = layout.findViewById(R.id.thumbnail_grid_toc_button);
        toggleDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToggleToc(view);
                }
            }
        });
        // The contents button is hidden when the issue has no table of contents articles.
        if (mIssue.getArticlesForToc().isEmpty()) {
            toggleDrawer.setVisibility(View.GONE);
        }

        mGridView = layout.findViewById(R.id.thumbnail_grid_view);
        // The column count is always the portrait constant; cell width comes from stretching the
        // columns.
        mGridView.setNumColumns(Issue.GRID_PORTRAIT_COLUMNS);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(Issue.GRID_CELL_SPACING);
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mGridView.setBackgroundColor(0x88ff0088);
        } else {
            mGridView.setBackgroundColor(Color.BLACK);
        }

        mGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(int position) {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View recycledView, ViewGroup parent) {
                SpreadViewModel spread = mViewableSpreads.get(position);

                // Each call builds a new SpreadView with a page count of 1 and does not reuse
                // recycledView.
                final SpreadView spreadView = new SpreadView(getActivity(), 1, mSelectionColor, mBookmarksGateway, null, false);
                final AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)mItemSize.width, (int)mItemSize.height);
                spreadView.setLayoutParams(params);
                Orientation thumbnailOrientation = mOrientation;
                // Spreads flagged for landscape thumbnails use landscape whatever the device
                // orientation is.
                if (spread.getShouldUseLandscapeLayoutForThumbnails()) {
                    thumbnailOrientation = Orientation.LANDSCAPE;
                }
                spreadView.setForceOnePageLayout(false);
                spreadView.set(spread, thumbnailOrientation, false);

                for (final PageView pageView : spreadView.getPageViews()) {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.info("Tapped on pageView " + view);
                            // The listener receives the tapped page, not its spread.
                            if (view instanceof PageView && mListener != null) {
                                PageView pageView = (PageView) view;
                                mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pageView.getPage());
                            }
                        }
                    });
                }
                // Spreads are compared by issue index with the initial spread, so the highlight
                // stays on it while the user scrolls.
                spreadView.setSelected(spread.getIndexInIssue() == mInitialSpread.getIndexInIssue());

                return spreadView;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                // Reports only when scrolling settles, not on every scroll frame.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    visibleSpreadsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Do nothing
            }
        });
        // Fires once after the first layout, so the initial visible range is reported without any
        // scrolling; the listener then removes itself.
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        // The initial spread is chosen by ad ID, not by the slot ad flag, so it can be missing
        // from mViewableSpreads; in that case indexOf gives -1 and no scroll happens. In touch
        // mode the grid jumps straight to the spread, otherwise it smooth-scrolls with the cell
        // spacing as the top offset.
        if (mCurrentSpread != null) {
            int spreadIndex = mViewableSpreads.indexOf(mCurrentSpread);
            if (spreadIndex != -1) {
                if (mGridView.isInTouchMode()) {
                    mGridView.setSelection(spreadIndex);
                } else {
                    mGridView.smoothScrollToPositionFromTop(spreadIndex, Issue.GRID_CELL_SPACING, 0);
                }
            }
        }

        return layout;
    }

    private void visibleSpreadsChanged() {
        int start = mGridView.getFirstVisiblePosition();
        int end = mGridView.getLastVisiblePosition();
        // GridView reports -1 for both positions when nothing is visible; the check keeps both
        // ends inside the list and in order.
        if (start >= 0 && start < mViewableSpreads.size() && end < mViewableSpreads.size() && end >= 0 && end - start >= 0) {
            List<Integer> indexes = new ArrayList<>();
            // Collects the issue page indexes of all visible spreads. Visible spreads holding
            // pages 3–4 and 5–6 give [3, 4, 5, 6].
            for (int i = start; i <= end; ++i) {
                for (PageViewModel page : mViewableSpreads.get(i).getPages()) {
                    indexes.add(page.getIndexInIssue());
                }
            }
            int[] visiblePages = new int[indexes.size()];
            for (int i = 0; i < indexes.size(); i++) {
                visiblePages[i] = indexes.get(i);
            }
            mRuleEngine.setVisiblePages(visiblePages);
            // The first visible spread becomes current, and its first page index replaces
            // KEY_PAGE_INDEX in the arguments.
            mCurrentSpread = mViewableSpreads.get(start);
            getArguments().putInt(KEY_PAGE_INDEX, mCurrentSpread.getFirstPage().getIndexInIssue());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRuleEngine != null) {
            // Tells the shared rule engine that the grid is showing; PagesFragment sets PAGES in
            // its own onStart.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    /**
     * Called on configuration change and from onCreateView. Without an issue it only logs, leaving
     * the previous orientation and cell size in place.
     */
    public void updateOrientation() {
        if (mIssue == null) {
            Log.error("Issue is not set.");
            return;
        }

        mOrientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(getActivity()), getActivity().getResources().getConfiguration(), mIssue);
        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    private Orientation getOrientation() {
        return mOrientation;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        this.mBookmarksGateway = bookmarksGateway;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private boolean isActivityFinishing() {
        // Returns false when the fragment has no activity, so the callbacks go on in that case.
        return ((getActivity() != null) &&  (getActivity().isFinishing()));
    }
}
