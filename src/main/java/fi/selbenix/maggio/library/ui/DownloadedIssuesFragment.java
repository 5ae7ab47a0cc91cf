/*
 * Shows the downloaded issues in a grid whose position 0 is a full-width header, filled by
 * DownloadedIssuesLoader through onIssuesLoaded. DeleteItemsToolbar callbacks switch on a delete
 * mode in which item clicks toggle positions in mSelectedPositions, which the adapter reads back
 * through isSelected. Outside delete mode, clicks go to the hosting activity's IssueCallbacks.
 * Progress broadcasts are received only between onResume and onPause. A global layout listener
 * re-checks after each layout whether the card container needs a bottom margin for scrolling.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.joroistenlehti.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class DownloadedIssuesFragment extends Fragment implements
        DeleteItemsToolbar.Listener, IssueViewHolderProvider, IssueLoader.IssueLoaderListener, DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment {

    /**
     * Argument key for the fragment's position; onCreate reads it and onIssueClicked passes it on
     * to onIssueSelected.
     */
    private static final String KEY_POSITION = "position";

    private final LocaleContext mLocaleContext;
    /**
     * Registered with the local broadcast manager only while the fragment is resumed.
     */
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);

    /**
     * Positions chosen in delete mode; deleteSelectedItems uses each one as an index into mIssues.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<>();

    private IssueCallbacks mCallbacks;
    private LocalBroadcastManager mBroadcastManager;
    private DownloadedIssuesLoader mDownloadedIssuesLoader;
    private DownloadedIssuesAdapter mIssuesAdapter;
    private DynamicColumnsGridLayoutManager mLayoutManager;

    /**
     * Empty until the first load; onIssuesLoaded replaces it with the loader's list each time.
     */
    private List<CatalogEntry> mIssues = new ArrayList<>();

    /**
     * Grid of downloaded issues.
     */
    private RecyclerView mGridView;

    /**
     * Text to display when there is no issues to display.
     */
    private TextView mEmptyText;

    /**
     * Container for the grid (and possible toolbars).
     */
    @Nullable
    private View mCardView;

    /**
     * Null until onCreateView, so updateViews does nothing before the views exist.
     */
    private DeleteItemsToolbar mDeleteItemsToolbar;

    /**
     * Whether the item deletion mode is active.
     */
    private boolean mInDeleteMode;

    @NonNull
    private final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;

    @Nullable
    private final AdManager mAdManager = mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;

    private int position = 0;

    public DownloadedIssuesFragment() {
        // Captured at construction and used for every string set in onCreateView.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    }

    /**
     * Throws before deleting anything if there is no ad manager. For each selected entry it
     * deletes the issue by UUID, logs an analytics event and cleans the download directory by
     * guid.
     */
    private void deleteSelectedItems() {
        if (mAdManager == null) {
            // We don't have an ad manager: cannot do anything
            throw new IllegalStateException("Ad manager is null");
        }

        // All positions are turned into entries first, so every index is read before any issue is
        // deleted.
        final ArrayList<CatalogEntry> issuesToDelete = new ArrayList<>();
        for (Integer position : mSelectedPositions) {
            issuesToDelete.add(mIssues.get(position));
        }

        for (CatalogEntry issueToDelete : issuesToDelete) {
            IssueDownloader.INSTANCE.deleteIssue(issueToDelete.getUuid());
            LibraryAnalytics.INSTANCE.write(Event.create("Did delete issue dir").withAttribute("All", 0));
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(getActivity(), issueToDelete.getGuid(), mAdManager, null);
        }
    }

    /**
     * Compares the view's Y against the grid's drawing rect using strict bounds. With rect.top 0
     * and a view at y 0, the result is false, so a view touching an edge counts as not fully
     * visible.
     */
    private boolean itemViewIsFullyVisibleInGridView(final View view) {
        final Rect rect = new Rect();
        mGridView.getDrawingRect(rect);

        float viewTop = view.getY();
        float viewBottom = view.getY() + view.getHeight();

        return (rect.top < viewTop && rect.bottom > viewBottom);
    }

    public static DownloadedIssuesFragment newInstance(final int position) {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In delete mode the clicked position is toggled and the items are rebound. Otherwise the
     * activity is told about the issue, along with the fragment's own position argument rather
     * than the clicked item position.
     */
    private void onIssueClicked(@NonNull View view, @NonNull CatalogEntry issue, int position) {
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }

            updateViews();
        } else {
            mCallbacks.onIssueSelected(issue, view, this.position);
        }
    }

    /**
     * Removes the listener that just fired and posts a zero-delay re-registration on this thread's
     * looper, so the new listener is added after the current layout dispatch rather than inside
     * it.
     */
    private void restartLayoutListenerWithDelay(
            final ViewTreeObserver.OnGlobalLayoutListener listener) {
        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * The card's bottom margin becomes the toolbar height while the content scrolls, and equals
     * the top margin when nothing needs scrolling. With no items, or with the first and last
     * children both fully visible, bottom equals top. If either child is missing, margins stay
     * enabled.
     */
    private void updateCardViewForScrolling() {
        boolean enableMarginsForListView = true;
        if(mIssuesAdapter.getItemCount() == 0) {
            enableMarginsForListView = false;
        } else {
            final View firstView = mGridView.getChildAt(0);
            // This uses the adapter item count as a child index, so it yields null when fewer
            // children are attached than items exist, leaving margins enabled.
            final View lastView = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);
            if(firstView != null && lastView != null) {
                if(itemViewIsFullyVisibleInGridView(firstView) && itemViewIsFullyVisibleInGridView(lastView)) {
                    enableMarginsForListView = false;
                }
            }
        }

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCardView.getLayoutParams();
        // Example: with a 56-pixel toolbar and scrolling content, the bottom margin is 56. With a
        // null toolbar it is 0.
        final int bottomMargin = enableMarginsForListView ? (mDeleteItemsToolbar != null ? mDeleteItemsToolbar.getHeight() : 0) : params.topMargin;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        mCardView.setLayoutParams(params);
    }

    /**
     * Updates dynamic resources for the fragment .
     */
    private void updateViews() {
        if (mDeleteItemsToolbar == null) {
            return;
        }

        // The toolbar is told whether at least one position is selected.
        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());

        // rebind item views from the adapter
        mIssuesAdapter.notifyDataSetChanged();
    }

    /**
     * Children whose holder is not an issue holder, such as the header, are skipped. Returns null
     * when no visible holder matches the guid.
     */
    @Override
    public IssueViewHolder getIssueViewHolder(UUID issueGuid) {
        int childCount = mGridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = mGridView.getChildAt(i);
            RecyclerView.ViewHolder holder = mGridView.getChildViewHolder(childAt);
            if (!(holder instanceof IssueViewHolder)) continue;
            IssueViewHolder childViewHolder = (IssueViewHolder) holder;
            if (childViewHolder == null) continue;

            if (issueGuid.equals(childViewHolder.getIssueId())) {
                return childViewHolder;
            }
        }

        return null;
    }

    /**
     * Fails fast if the host does not implement IssueCallbacks. The cast callback is stored before
     * super runs.
     */
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }

        mCallbacks = (IssueCallbacks) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, position keeps its default of 0.
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION);
        }

        Activity activity = getActivity();
        mBroadcastManager = LocalBroadcastManager.getInstance(activity);

        // Created before onCreateView, which triggers the first refresh. Results come back through
        // onIssuesLoaded.
        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);
        View headerView = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);

        TextView headerText = headerView.findViewById(R.id.m_group_separator_text);
        headerText.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        // Adapter item clicks are routed to onIssueClicked, and the fragment also serves as the
        // adapter's SelectionDelegate.
        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(), headerView, new Function3<View, CatalogEntry, Integer, Unit>() {
            @Override
            public Unit invoke(View view, CatalogEntry entry, Integer position) {
                onIssueClicked(view, entry, position);
                return null;
            }
        }, this);

        mGridView = (RecyclerView) view.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);

        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        // Position 0 is the header and spans the whole row. With a span count of 3, the header
        // takes 3 spans and each issue takes 1.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return mLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = (TextView) view.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        // The listener only fires on a later layout pass, by which time mCardView and
        // mDeleteItemsToolbar below have been assigned.
        listenToLayoutGridViewChanges();

        mCardView = view.findViewById(R.id.m_card_view_wrapper);

        mDeleteItemsToolbar = new DeleteItemsToolbar(view.findViewById(R.id.m_delete_items_toolbar),
            view.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            view.findViewById(R.id.m_toolbar_delete_items_edit_active),
            mLocaleContext.getString(R.string.ui_delete_issues),
            this);

        mDownloadedIssuesLoader.refresh();

        return view;
    }

    @Override
    public void onDetach() {
        // Dropped on detach; onIssueClicked outside delete mode needs it to be set again.
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Leaves delete mode, empties the selection, then refreshes the toolbar state and rebinds the
     * items.
     */
    @Override
    public void onDone() {
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public void onIssuesLoaded(IssueLoader loader, List<CatalogEntry> issues) {
        // The maximum column width is derived from the new list before the adapter receives it.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));
        mIssuesAdapter.setIssues(issues);
        mIssues = issues;

        // The empty message shows only when the loaded list has no issues.
        if (mIssues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDeletionModeActivated() {
        mInDeleteMode = true;
        mSelectedPositions.clear();
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume, so progress updates stop while the fragment is
        // paused.
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        // The list is reloaded on every resume as well as in onCreateView.
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onSelectButton() {
        // Toggles between selecting all and selecting none. For example, 5 adapter items (a header
        // plus 4) add positions 0 to 3. Any existing selection is cleared instead.
        if (mSelectedPositions.isEmpty()) {
            // adapter count includes the header item
            for (int i = 0, ii = mIssuesAdapter.getItemCount()-1; i < ii; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }

        updateViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When hidden, the delete toolbar is closed if it exists. Both branches then refresh the
        // views.
        if (!isVisibleToUser) {
            if (mDeleteItemsToolbar != null) {
                mDeleteItemsToolbar.close();
            }
        }
        updateViews();
    }

    /**
     * On each global layout, the card margins are recomputed and the listener is re-registered
     * through a posted runnable.
     */
    private void listenToLayoutGridViewChanges() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateCardViewForScrolling();
                        restartLayoutListenerWithDelay(this);
                    }
                }
        );
    }

    @Override
    public boolean isSelected(int position) {
        // Queried by the adapter when binding, to mark selected items.
        return mSelectedPositions.contains(position);
    }

    @Override
    public void onDeleteButton() {
        // The toolbar's delete button deletes whatever positions are currently selected.
        deleteSelectedItems();
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    @Override
    public boolean viewContainsItems() {
        return(mIssuesAdapter.getItemCount() != 0);
    }

}
